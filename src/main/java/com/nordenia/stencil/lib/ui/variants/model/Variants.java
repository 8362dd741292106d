/*
 * Root Gson model for a variants payload: four lists of attribute types, variants, attribute
 * values and price-product relations.
 */
package com.nordenia.stencil.lib.ui.variants.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Variants {

    /**
     * Every list starts empty, so Gson, which uses the no-arg constructor, leaves it empty rather
     * than null when its key is absent.
     */
    @SerializedName("variantAttributeTypesArray")
    @Expose
    public List<VariantAttributeType> variantAttributeTypesArray = new ArrayList<>();
    @SerializedName("variantsArray")
    @Expose
    public List<Variant> variantsArray = new ArrayList<>();
    @SerializedName("variantAttributeValuesArray")
    @Expose
    public List<VariantAttributeValue> variantAttributeValuesArray = new ArrayList<>();
    @SerializedName("variantPriceProductRelationsArray")
    @Expose
    public List<VariantPriceProductRelation> variantPriceProductRelationsArray = new ArrayList<>();

}
