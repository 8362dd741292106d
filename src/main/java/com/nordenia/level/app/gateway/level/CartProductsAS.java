/*
 * Same fields as CartProducts, kept as a separate type for autoship carts.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class CartProductsAS {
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

    @Expose
    public boolean PromotionItem = false;
}
