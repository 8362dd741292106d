/*
 * Gson-mapped promotion with an id, description, type, a fractional Discount and limits on amount
 * and item count. Its Products are Special objects, unlike PartyReward, whose products are
 * RewardProduct objects and whose Discount is an int.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Special;

import java.util.ArrayList;
import java.util.List;

public class Promotion {
    @Expose
    public String PromotionId;
    @Expose
    public String Description;
    @Expose
    public String Type;
    @Expose
    public double Discount;
    @Expose
    public double MaxAmount;
    @Expose
    public int MaxItems;

    @Expose
    public List<Special> Products = new ArrayList<>();

}
