/*
 * Wrapper for a calculation response. Gson maps the capitalized keys ResponseStatus, Warning,
 * Consumer and Order onto camelCase fields, and the priced result arrives as a myorder Order with
 * items, specials and totals.
 */
package com.nordenia.networkbuilder.core.order.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.networkbuilder.core.myorder.entity.Order;

public class CalculateOrder {
    @Expose
    @SerializedName("ResponseStatus")
    public ResponseStatus responseStatus;
    @Expose
    @SerializedName("Warning")
    public Warning warning;
    @Expose
    @SerializedName("Consumer")
    public Consumer consumer;
    @Expose
    @SerializedName("Order")
    public Order order;
}
