package com.nordenia.networkbuilder.core.cashcarry.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;

import java.util.ArrayList;
import java.util.List;

/** The item list of a stored cart order ("Order" object of a cart's JSON). */
public class OrderItemPojo {
    @Expose
    public List<OrderItem> OrderItems = new ArrayList<OrderItem>();
}
