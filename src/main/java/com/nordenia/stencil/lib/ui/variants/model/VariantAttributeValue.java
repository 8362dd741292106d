/*
 * Gson model for one attribute value; it and its nested metadata class implement Serializable.
 */
package com.nordenia.stencil.lib.ui.variants.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;

import java.io.Serializable;
import java.util.List;

public class VariantAttributeValue implements Serializable {

    @SerializedName("imageName")
    @Expose
    public String imageName;
    @SerializedName("id")
    @Expose
    public int id;
    @SerializedName("typeId")
    @Expose
    public int typeId;
    @SerializedName("value")
    @Expose
    public String value;
    @SerializedName("priority")
    @Expose
    public int priority;
    @SerializedName("metaData")
    @Expose
    public List<MetaDataValue> metaData;
    public int maxSteps;

    public OrderItem itemCatalog;

    public class MetaDataValue implements Serializable {

        public String SKU;
        public String QTY;
        public String PRICELIST;

    }

}
