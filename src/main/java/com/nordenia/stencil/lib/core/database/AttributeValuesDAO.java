/*
 * Data access contract for variant attribute values: insert, update and delete single items, list
 * them all, and list the values belonging to one type id.
 */
package com.nordenia.stencil.lib.core.database;

import com.nordenia.stencil.lib.ui.variants.model.VariantAttributeValue;

import java.util.List;

public interface AttributeValuesDAO {
    void insert (VariantAttributeValue item);
    void update (VariantAttributeValue item);
    void delete (VariantAttributeValue item);
    List<VariantAttributeValue> getValuesList();
    List<VariantAttributeValue> getAttributeValuesByTypeId(int pTypeId);
}
