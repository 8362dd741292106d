/*
 * Request body for an order calculation, mapped to JSON by Gson. It carries the sponsor, pricing
 * and shipping choices, line items, addresses and buyer contact details, and @SerializedName sets
 * the capitalized JSON key wherever the Java field is camelCase.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.Address;

import java.util.ArrayList;
import java.util.List;

public class CalculateOrder {
    @Expose
    public String sponsorID;
    @Expose
    public String OrderType;
    @Expose
    public String PriceType;
    @Expose
    public String CorporateID;
    @Expose
    @SerializedName("ShipMethod")
    public String shipMethod;
    /**
     * The name is fully qualified because this package has its own AdditionalData class, and the
     * simple name would resolve to that one.
     */
    @Expose
    public List<com.nordenia.networkbuilder.core.common.entity.AdditionalData> AdditionalData = new ArrayList<>();
    @Expose
    @SerializedName("OrderItems")
    public List<CalculateOrderItem> orderItems = new ArrayList<>();
    @Expose
    @SerializedName("ShippingAddress")
    public Address shippingAddress;
    @Expose
    public Address BillingAddress;    @Expose
    public String FirstName;
    @Expose
    public String LastName;
    @Expose
    public String Email;
    @Expose
    public String Mobile;
}
