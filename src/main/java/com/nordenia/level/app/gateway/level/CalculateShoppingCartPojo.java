/*
 * Gson request for calculating a cart: checkout data, shipping address, cart, rewards, tax flag
 * and promo codes.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class CalculateShoppingCartPojo {

    @Expose
    public Checkout Checkout;

    @Expose
    public Address ShippingAddress;

    @Expose
    public ShoppingCart ShoppingCart;

    @Expose
    public double RewardsAvailable;

    @Expose
    public boolean AddTax;

    /**
     * Empty by default, so the request holds no promo codes unless some are added.
     */
    @Expose
    public List<String> PromoCodes = new ArrayList<>();
}
