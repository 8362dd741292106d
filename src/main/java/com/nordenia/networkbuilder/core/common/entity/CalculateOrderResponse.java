/*
 * Gson target for an order calculation: order maps to JSON key "Order", and items has no @Expose.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.myorder.entity.Order;

import java.util.List;

public class CalculateOrderResponse {
	
	public List<OrderItem> items;
	
	@Expose
	@SerializedName("Order")
	public Order order;
	
}
