/*
 * Data access contract for variant attribute types: insert, update and delete single items, list
 * them all, and look one up by id.
 */
package com.nordenia.stencil.lib.core.database;

import com.nordenia.stencil.lib.ui.variants.model.VariantAttributeType;

import java.util.List;

public interface AttributeTypesDAO {
    void insert (VariantAttributeType item);
    void update (VariantAttributeType item);
    void delete (VariantAttributeType item);
    List<VariantAttributeType> getTypesList();
    VariantAttributeType getAttributeTypeById(int pId);
}
