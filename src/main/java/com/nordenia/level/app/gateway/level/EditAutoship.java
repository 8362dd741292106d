/*
 * Gson request for editing an autoship order: user, order, payment method, shipping info and cart.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class EditAutoship {

    @Expose
    public int UserID;

    @Expose
    public int OrderID;

    @Expose
    public PaymentMethod PaymentMethod;

    @Expose
    public Info ShippingInfo;

    @Expose
    public ShoppingCart ShoppingCart;
}
