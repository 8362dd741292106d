/*
 * One product line in a cart, with package number and parent SKU for bundled items.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class CartProducts {
    @Expose
    public Product Product;

    @Expose
    public int PackageNumber;

    @Expose
    public String ParentSKU;

    @Expose
    public int Qty;

    @Expose
    public double Tax;

    /**
     * False unless set, marking the line as a regular item.
     */
    @Expose
    public boolean PromotionItem = false;
}
