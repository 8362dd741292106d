/*
 * Gson model for an attribute type, with a numeric id, a type string and an integer priority read
 * from same-named JSON keys.
 */
package com.nordenia.stencil.lib.ui.variants.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VariantAttributeType {

    @SerializedName("id")
    @Expose
    public int id;
    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("priority")
    @Expose
    public int priority;

}
