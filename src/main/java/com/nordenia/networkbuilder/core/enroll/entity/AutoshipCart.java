/*
 * Holds an autoship cart's items, totals and next run for Gson. updateProducts copies price, PV,
 * UV and stock from the cart's matching items onto a caller's item list, marking items that cannot
 * be filled.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;

import java.util.ArrayList;
import java.util.List;

public class AutoshipCart {
    @Expose
    public List<OrderItem> Items;
    @Expose
    public OrderTotal OrderTotal;

    @Expose
    public String NextRun;

    public AutoshipCart() {
        Items = new ArrayList<>();
    }

    public void updateProducts(List<OrderItem> orderItems) {
        for (OrderItem orderItem : orderItems)
            for (OrderItem me : Items)
                if (orderItem.Sku.equals(me.Sku)) {
                    orderItem.Price = me.Price;
                    orderItem.PV = me.PV;
                    orderItem.UV = me.UV;
                    orderItem.AvailQty = me.AvailQty;
                    orderItem.BkOdrQty = me.BkOdrQty;
                    // Marks a conflict when stock is below the requested quantity, for example
                    // AvailQty 2 against Qty 3. It also marks one when both AvailQty and BkOdrQty
                    // are 0. The flag is only ever set here, never cleared.
                    if (orderItem.AvailQty < orderItem.Qty || (orderItem.AvailQty == 0 && orderItem.BkOdrQty == 0))
                        orderItem.hasConflict = true;
                }
    }
}
