/*
 * Gson model linking a variant id to a product SKU and to catalog and list names, all kept as
 * strings from same-named JSON keys.
 */
package com.nordenia.stencil.lib.ui.variants.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VariantPriceProductRelation {

    @SerializedName("variantId")
    @Expose
    public String variantId;
    @SerializedName("catalogName")
    @Expose
    public String catalogName;
    @SerializedName("listName")
    @Expose
    public String listName;
    @SerializedName("productSKU")
    @Expose
    public String productSKU;

}
