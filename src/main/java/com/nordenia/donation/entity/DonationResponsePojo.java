/*
 * Holds a donation result: the donations, error and warning objects, price and donation types,
 * amounts, shipping options and the customer, order, cart and payment ids.
 */
package com.nordenia.donation.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.partyplanning.core.entity.Donation;
import com.nordenia.partyplanning.core.entity.ShippingMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DonationResponsePojo {

    @Expose
    public ArrayList<Donation> Donations = new ArrayList<>();

    @Expose
    public com.nordenia.partyplanning.core.entity.Error Error;

    @Expose
    public Warning Warning;

    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();

    @Expose
    public String PriceType;

    /**
     * Amounts are primitive doubles, so a reply that omits one leaves 0.0, and a zero cannot be
     * told apart from a missing value.
     */
    @Expose
    public double Adjustment;

    @Expose
    public double Discount;

    @Expose
    public double SubtotalAmount;

    /**
     * Has no initializer, so unlike Donations and AdditionalData it stays null when the JSON lacks
     * it.
     */
    @Expose
    public ArrayList<ShippingMethod> ShippingMethods;

    @Expose
    public double ShipCost;

    @Expose
    public double ShipTaxAmount;

    @Expose
    public double ShipTaxPercent;

    @Expose
    public double TaxAmount;

    @Expose
    public double TaxPercent;

    @Expose
    public double TotalAmount;

    @Expose
    public String DonationType;

    @Expose
    public String CustomerId;

    @Expose
    public String OrderId;

    @Expose
    public String CartId;

    @Expose
    public String PaymentId;


}
