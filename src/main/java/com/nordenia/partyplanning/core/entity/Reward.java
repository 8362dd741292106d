/*
 * Gson-mapped reward line: reward id, SKU, category, PV and QV values, reward and regular price,
 * quantities, image path, description and order item id.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

public class Reward {

    @Expose
    public String RewardId;
    @Expose
    public String Sku;
    @Expose
    public String Category;
    @Expose
    public double PV;
    @Expose
    public double QV;
    @Expose
    public double RewardPrice;
    @Expose
    public double Price;
    @Expose
    public int Qty;
    @Expose
    public int AvailQty;
    @Expose
    public int BkOdrQty;
    @Expose
    public String Path;
    @Expose
    public String Description;
    @Expose
    public String OrdItemId;

    public boolean selected = false;
    public boolean disabled = false;
    public boolean isBackendItem = false;
}
