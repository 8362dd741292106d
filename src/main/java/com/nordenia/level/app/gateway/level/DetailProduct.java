/*
 * One product line of an autoship order: ids, SKUs, QV, package, name, price and quantity.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class DetailProduct {
    @Expose
    public int ProductID;

    @Expose
    public String ProductSKU;

    @Expose
    public String ParentSku;

    @Expose
    public int QV;

    @Expose
    public int PackageNumber;

    @Expose
    public String ProductName;

    @Expose
    public double Price;

    @Expose
    public int Quantity;
}
