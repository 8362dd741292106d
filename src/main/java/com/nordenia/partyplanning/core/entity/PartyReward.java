/*
 * Gson-mapped party reward with a type string, discount, limits on amount and item count, eligible
 * categories and products. Qty and Amount are client-side counters kept outside serialization. The
 * nested PartyRewards class exposes a reward's id and description as a pop-up menu item.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;

import java.util.ArrayList;
import java.util.List;

public class PartyReward{

    /**
     * Values expected in Type; the comparison is case-sensitive, so "discount" would not match
     * TYPE_PP_DISCOUNT.
     */
    public static final String TYPE_PP_DISCOUNT="Discount";
    public static final String TYPE_PP_CREDIT="Credit";
    public static final String TYPE_PP_PRODUCT="Product";
    public static final String TYPE_PP_CREDIT_ON_ORDER="CreditOnOrder";

    public static final String TYPE_PP_FREE="Free";

    @Expose
    public String RewardId;
    @Expose
    public String Description;
    @Expose
    public String Type;
    @Expose
    public int Discount;
    @Expose
    public double MaxAmount;
    @Expose
    public int MaxItems;
    @Expose
    public List<String> Categories = new ArrayList<>();
    @Expose
    public List<RewardProduct> Products = new ArrayList<>();

    /**
     * Not exposed and starting at zero, so these are tracked only in memory.
     */
    public int Qty = 0;
    public double Amount = 0;


    /**
     * Non-static inner class, so creating one needs an enclosing PartyReward (reward.new
     * PartyRewards()). Its own RewardId and Description hide the outer fields of the same name and
     * must be set separately.
     */
    public class PartyRewards extends PopUpMenuItem {

        @Expose
        public String RewardId;
        @Expose
        public String Description;

        /**
         * The menu text comes from Description, which is null until assigned.
         */
        @Override
        public String toString() {
            return Description;
        }

        @Override
        public String getId() {
            return RewardId;
        }

        @Override
        public String getTitle() {
            return Description;
        }
    }

}
