/*
 * Gson result of a cart calculation. It returns validity, rewards, Prop 65 presence, volume,
 * quantity and the money totals (subtotal, tax, shipping, order total). It also returns the priced
 * product lines, applied promo codes, messages, an optional modal message and the samples the cart
 * is eligible for.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.ModalMessageResponse;

import java.util.ArrayList;

public class ShoppingCartResponse {


    @Expose
    public boolean IsCartValid;

    @Expose
    public double RewardsAvailable;

    @Expose
    public double RewardsApplied;

    @Expose
    public boolean HasProp65Items;

    @Expose
    public double Volume;

    @Expose
    public double Qty;

    @Expose
    public double SubTotal;

    @Expose
    public double Tax;

    @Expose
    public double OrderTotal;

    @Expose
    public double Shipping;

    /**
     * The lists given initializers stay empty, not null, when the JSON omits their key.
     */
    @Expose
    public ArrayList<ProductResponse> Products = new ArrayList<>();

    @Expose
    public ArrayList<String> PromoCodes = new ArrayList<>();

    @Expose
    public ModalMessageResponse ModalMessage;

    @Expose
    public String Type;

    @Expose
    public ArrayList<String> Messages = new ArrayList<>();

    @Expose
    public boolean HasUsedAvalara;

    /**
     * Has no initializer, so it is null unless the JSON has EligibleSamples or the setter is
     * called.
     */
    @SerializedName("EligibleSamples")
    private ArrayList<Product> eligibleSamples;


    /**
     * Read from the SampleLimit key, and 0 when the key is absent.
     */
    @SerializedName("SampleLimit")
    private int sampleLimit;


    public ArrayList<Product> getEligibleSamples() {
        return eligibleSamples;
    }

    public void setEligibleSamples(ArrayList<Product> eligibleSamples) {
        this.eligibleSamples = eligibleSamples;
    }

    public int getSampleLimit() {
        return sampleLimit;
    }

    public void setSampleLimit(int sampleLimit) {
        this.sampleLimit = sampleLimit;
    }
}
