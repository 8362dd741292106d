package com.nordenia.level.app.entity;

import com.google.gson.annotations.Expose;

/**
 * Gson record of the promoter information extension; only the rank is read.
 */
public class PromoterInfoVO {

    @Expose
    public String RankName;

    public String getRankName() {
        return RankName;
    }
}
