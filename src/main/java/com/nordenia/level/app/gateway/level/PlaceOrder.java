/*
 * Gson request body for placing an order. It bundles the cart, checkout details, promo codes, two
 * cart calculations, the tax flag, the shipping address and the available rewards. Each field name
 * is the JSON key.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class PlaceOrder {


    @Expose
    public ShoppingCart ShoppingCart;

    @Expose
    public com.nordenia.level.app.gateway.level.Checkout Checkout;

    /**
     * Starts empty rather than null, so codes can be added straight away and an empty array is
     * sent when none are entered.
     */
    @Expose
    public List<String> PromoCodes = new ArrayList<>();

    @Expose
    public CartCalculation CartCalculations;

    @Expose
    public CartCalculation CartCalculationsAS;

    @Expose
    public boolean AddTax;

    @Expose
    public Address ShippingAddress;

    @Expose
    public double RewardsAvailable;

}
