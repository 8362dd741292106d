/*
 * Contract for storing, changing and deleting variant price-product relations, and for reading
 * either all of them or the one for a given vsku.
 */
package com.nordenia.stencil.lib.core.database;

import com.nordenia.stencil.lib.ui.variants.model.VariantPriceProductRelation;

import java.util.List;

public interface PriceProductRelationsDAO {
    void insert(VariantPriceProductRelation priceProductRelation);
    void update(VariantPriceProductRelation priceProductRelation);
    void delete(VariantPriceProductRelation priceProductRelation);
    List<VariantPriceProductRelation> getRelationsList();
    VariantPriceProductRelation getRelationsByVSKU(String vSku);
}
