/*
 * Plain data holder for a reward item with public fields. The two create factories fill the same
 * fields, and the second also sets Path.
 */
package com.nordenia.stencil.lib.core.commons.entity;

public class Reward {
    public String category;
    public String price;
    public String currencyId;
    public String name;
    public String sku;
    public int quantity;
    public String Path;
    /**
     * Starts at zero for every instance, however it is built.
     */
    public int QtySelected = 0;

    public Reward() {
    }

    public static Reward create (String pCategory, String pPrice, String pCurrencyId, String pName, String pSKU) {
        Reward result = new Reward();
        result.category = pCategory;
        result.price = pPrice;
        result.currencyId = pCurrencyId;
        result.name = pName;
        result.sku = pSKU;
        // Set explicitly to zero. This factory leaves Path null.
        result.quantity = 0;
        return result;
    }

    public static Reward create (String pCategory, String pPrice, String pCurrencyId, String pName, String pSKU, String pPath) {
        Reward result = new Reward();
        result.category = pCategory;
        result.price = pPrice;
        result.currencyId = pCurrencyId;
        result.name = pName;
        result.sku = pSKU;
        result.quantity = 0;
        result.Path = pPath;
        return result;
    }
}
