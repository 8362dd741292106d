/*
 * Gson pairing of a product with its cart quantity and a promotion-item flag that defaults to
 * false.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class ProductResponse {

    @Expose
    public Product Product;

    @Expose
    public int Quantity;

    @Expose
    public boolean PromotionItem = false;



}
