/*
 * One order line to price: the sku and quantity, sent as Sku and Qty.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CalculateOrderItem {
    @Expose
    @SerializedName("Sku")
    public String sku;
    @Expose
    @SerializedName("Qty")
    public int qty;
}
