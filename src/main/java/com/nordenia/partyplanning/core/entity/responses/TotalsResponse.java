/*
 * Cart totals reply holding identifiers, shipping options, line items, specials, donations,
 * rewards and a breakdown of amounts, plus an autoship cart and credit balances. Gson fills every
 * field and none is computed in this class, so no sum among the amounts is checked here.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipCart;
import com.nordenia.partyplanning.core.entity.Donation;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.partyplanning.core.entity.ShippingMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TotalsResponse {

    @Expose public String CartId;
    @Expose public String OrderId;
    @Expose public String OrderType;
    @Expose public String CustomerId;
    @Expose public String PriceType;
    @Expose public String PartyId;
    @Expose public List<ShippingMethod> ShippingMethods = new ArrayList<>();
    @Expose public List<OrderItem> Items = new ArrayList<>();
    @Expose public List<Special> Specials = new ArrayList<>();
    @Expose public List<Donation> Donations = new ArrayList<>();
    @Expose public List<Reward> Rewards = new ArrayList<>();
    @Expose public Map<String, String> AdditionalData = new HashMap<>();
    @Expose public double TotalQV;
    @Expose public double TotalPV;
    @Expose public double SubtotalAmount;
    @Expose public double Adjustment;
    @Expose public double ShipCost;
    @Expose public double ShipTaxAmount;
    /**
     * The tax percentages sit beside the tax amounts as separate JSON values, and neither is
     * derived from the other here.
     */
    @Expose public double ShipTaxPercent;
    @Expose public double TaxAmount;
    @Expose public double TaxPercent;
    @Expose public double Discount;
    /**
     * Unlike the initialized lists and maps, DiscountDetail has no initializer and stays null when
     * the JSON lacks it, so check it before reading.
     */
    @Expose public Map<String, Double> DiscountDetail;
    @Expose public double TotalAmount;
    @Expose public Warning Warning;
    @Expose public com.nordenia.partyplanning.core.entity.Error Error;

    /* Autoship Cart */
    @Expose public AutoshipCart AutoshipCart;
    @Expose public double AvailableCredits;
    @Expose public double AppliedCredits;
}
