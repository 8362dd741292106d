/*
 * Gson target whose "data" array fills the Affiliate list; the list starts empty, so a response
 * without "data" still yields an empty list.
 */
package com.nordenia.shopfactor.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The campaign (school) list served at SHOPFACTOR_CAMPAIGN_URL.
 */
public class SchoolResponse {
    @SerializedName("data")
    @Expose
    private List<Affiliate> data = new ArrayList<Affiliate>();

    public List<Affiliate> getData() {
        return data;
    }

    public void setData(List<Affiliate> data) {
        this.data = data;
    }
}
