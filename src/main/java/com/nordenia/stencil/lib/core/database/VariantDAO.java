/*
 * Declares insert, delete and list operations for persisting Variant objects.
 */
package com.nordenia.stencil.lib.core.database;

import com.nordenia.stencil.lib.ui.variants.model.Variant;

import java.util.List;

public interface VariantDAO {

    void insert(Variant variant);
    void delete(Variant variant);
    List<Variant> getVariantsList();
}
