/*
 * The order sits in a private field reached only through the getter and setter, and Gson writes it
 * under the Order key.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The CalculateOrder message body: {"Order": {...}}. */
public class CalculateOrderPOJO {
    @Expose
    @SerializedName("Order")
    private CalculateOrder order;

    public CalculateOrder getOrder() {
        return order;
    }

    public void setOrder(CalculateOrder order) {
        this.order = order;
    }
}
