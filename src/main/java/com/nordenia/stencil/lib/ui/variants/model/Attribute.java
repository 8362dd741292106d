/*
 * Gson data holder reading one integer from the JSON key "attributeId".
 */
package com.nordenia.stencil.lib.ui.variants.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Attribute {

    @SerializedName("attributeId")
    @Expose
    public int attributeId;

}
