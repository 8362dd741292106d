/*
 * Totals for one cart calculation: type, quantity, tax, subtotal, rewards, shipping, order total
 * and volume.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class CartCalculation {

    @Expose
    public String Type;

    @Expose
    public int Qty;

    @Expose
    public double Tax;

    @Expose
    public double SubTotal;

    @Expose
    public double RewardsApplied;

    @Expose
    public double OrderTotal;

    @Expose
    public double Shipping;

    @Expose
    public double RewardsAvailable;

    @Expose
    public double Volume;

    @Expose
    public boolean HasUsedAvalara;

}
