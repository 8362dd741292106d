/*
 * Holds, as public fields, the cart and corporate ids, the buyer's name and contact, the shipping
 * method, the price and order types, the items, the totals, the status and both addresses, plus
 * the shipping methods on offer.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.partyplanning.core.entity.ShippingMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Initial (first) order of an enrollment, as exchanged in JSON; like AutoshipOrder, the field
 * names are the JSON keys.
 */
public class InitialOrder {

    @Expose
    public String CartID;
    @Expose
    public String CorporateID;
    @Expose
    public String FirstName;
    @Expose
    public String LastName;
    @Expose
    public String Email;
    @Expose
    public String Phone;
    @Expose
    public String ShipMethod;
    @Expose
    public String PriceType;
    @Expose
    public String OrderType;
    /**
     * Starts as an empty list, so a reply without this key leaves no null list.
     */
    @Expose
    public List<OrderItem> OrderItems = new ArrayList<>();
    @Expose
    public OrderTotal OrderTotal;
    @Expose
    public ResponseStatus ResponseStatus;
    @Expose
    public Address BillingAddress;
    @Expose
    public Address ShippingAddress;
    /**
     * Also empty by default; each entry is the party-planning ShippingMethod type.
     */
    @Expose
    public List<ShippingMethod> ShippingMethods = new ArrayList<>();
}
