/*
 * Product offered as a reward, read from and written to JSON by Gson, with a static converter into
 * the shared library's Reward type.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

public class RewardProduct {

    @Expose public String Sku;
    @Expose public String Description;
    @Expose public String Path;
    @Expose public int Qty;
    @Expose public int AvailQty;
    @Expose public int BkOdrQty;
    public int QtySelected = 0;
    @Expose public double PV;
    @Expose public double QV;
    @Expose public double Price;
    @Expose public double RewardPrice;
    @Expose public Map<String, String> AdditionalData = new HashMap<String, String>();


    /**
     * Builds a library Reward from RewardPrice as text (12.5 becomes "12.5"), Description, Sku and
     * Path, with empty strings in the first and third arguments; the other fields are dropped.
     */
    public static com.nordenia.stencil.lib.core.commons.entity.Reward RewardWithObject(RewardProduct reward) {
        return com.nordenia.stencil.lib.core.commons.entity.Reward.create("",
                String.valueOf(reward.RewardPrice),
                "",
                reward.Description,
                reward.Sku,
                reward.Path
        );
    }

}
