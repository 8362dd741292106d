/*
 * Order state returned by the service, mapped by Gson through @Expose, including items, specials,
 * totals and addresses. updateProducts copies the service's latest price, volume and stock figures
 * onto locally cached cart items. It also marks the cached items that can no longer be filled as
 * requested.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.CustomResponse;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.networkbuilder.core.common.entity.Warning;

import java.util.ArrayList;
import java.util.List;

public class Order {
    @Expose
    public String OrgUnitID;
    @Expose
    public String CustomerID;
    @Expose
    public String FirstName;
    @Expose
    public String SponsorID;
    @Expose
    public Address ShippingAddress;
    @Expose
    public ResponseStatus ResponseStatus;
    @Expose
    public String OrderType;
    @Expose
    public Warning Warning;
    @Expose
    public String CorporateID;
    @Expose
    public String MiddleName;
    @Expose
    public String ShipMethod;
    @Expose
    public List<OrderItem> OrderItems = new ArrayList<>();
    @Expose
    public double ModifiedSubtotal;
    @Expose
    public String OrderID;
    @Expose
    public List<Special> Specials = new ArrayList<>();
    @Expose
    public double Subtotal;
    @Expose
    public String PriceType;
    @Expose
    public List<com.nordenia.networkbuilder.core.common.entity.AdditionalData> AdditionalData = new ArrayList<>();
    @Expose
    public Address BillingAddress;
    @Expose
    public String LastName;
    @Expose
    public List<CustomResponse> CustomResponse = new ArrayList<>();
    @Expose
    public OrderTotal OrderTotal;
    @Expose
    public String Email;
    @Expose
    public String Phone;
    @Expose
    public String Mobile;

    /**
     * Matches items by Sku with a nested scan. A null Sku on a cached item throws
     * NullPointerException, and if OrderItems holds the same Sku twice, the figures from the later
     * match win.
     */
    public void updateProducts(List<OrderItem> cachedItems) {
        for (OrderItem cachedItem : cachedItems) {
            for (OrderItem orderItem : OrderItems) {
                if (cachedItem.Sku.equals(orderItem.Sku)) {
                    cachedItem.Price = orderItem.Price;
                    cachedItem.PV = orderItem.PV;
                    cachedItem.UV = orderItem.UV;
                    cachedItem.AvailQty = orderItem.AvailQty;
                    cachedItem.BkOdrQty = orderItem.BkOdrQty;

                    // An item passes only when stock covers the requested quantity and either
                    // stock or backorder is nonzero. With Qty 3, AvailQty 5 passes and AvailQty 2
                    // is flagged, and Qty 0 with both counts at 0 is flagged too.
                    if (cachedItem.AvailQty >= cachedItem.Qty && (cachedItem.AvailQty != 0 || cachedItem.BkOdrQty != 0))
                        continue;
                    // The flag is only ever set here and never cleared, so an item flagged on an
                    // earlier call stays flagged.
                    cachedItem.hasConflict = true;
                }
            }
        }


    }
}
