/*
 * Gson model of one catalogue product: SKUs, name, price, volume percentages and flags for where
 * it is active.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Product {

    @Expose
    public String ProductSKU;

    @Expose
    public String ParentSKU;

    @Expose
    public String ProductName;

    @Expose
    public double Price;

    @Expose
    public int PackageNumber;

    @Expose
    public double QV_PCT;

    @Expose
    public double BV_PCT;

    @Expose
    public boolean IsAutoshipActive;

    @Expose
    public boolean IsActive;

    @Expose
    public boolean IsRetailActive;

    /**
     * Defaults to false when the JSON omits the key, because Gson keeps field initializers if the
     * class has a no-arg constructor.
     */
    @Expose
    public boolean PromotionItem = false;

    /**
     * Read from the JSON key SampleLimit. It is private, unlike the other fields, and read through
     * the getter below.
     */
    @SerializedName("SampleLimit")
    private int sampleLimit;

    @Expose
    public boolean RewardsApplicable;


    public int getSampleLimit() {
        return sampleLimit;
    }
}
