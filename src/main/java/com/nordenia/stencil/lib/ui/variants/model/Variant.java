/*
 * Gson model for one variant entry, holding its attribute list plus SKU, image and id strings read
 * from same-named JSON keys.
 */
package com.nordenia.stencil.lib.ui.variants.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Variant {

    @SerializedName("attributes")
    @Expose
    public List<Attribute> attributes = new ArrayList<>();
    @SerializedName("productSKU")
    @Expose
    public String productSKU;
    /**
     * Maps the JSON key "SKU", which is separate from "productSKU" above.
     */
    @SerializedName("SKU")
    @Expose
    public String sKU;
    @SerializedName("imageName")
    @Expose
    public String imageName;
    @SerializedName("id")
    @Expose
    public String id;

}
