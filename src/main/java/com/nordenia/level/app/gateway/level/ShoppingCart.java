/*
 * Gson model of a shopping cart sent to the gateway. It carries owner IDs, the ship country,
 * reward, credit and employee-price switches, the price type, and two product lists.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCart {

    @Expose
    public String ShoppingCartID;

    @Expose
    public boolean UseRewards;

    @Expose
    public boolean UseShippingCredit;

    @Expose
    public int UserID;

    @Expose
    public String ShipCountry;

    @Expose
    public int CustomerId;

    @Expose
    public int RepId;

    @Expose
    public boolean UseEmployeePrices;

    /**
     * Both product lists start empty, so callers can append items without a null check.
     */
    @Expose
    public List<CartProducts> CartProducts = new ArrayList<>();

    @Expose
    public List<CartProductsAS> CartProductsAS = new ArrayList<>();

    @Expose
    public int CartTypePriceType;

}
