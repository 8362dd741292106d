/*
 * Gson target for an affiliate list reply, carrying optional Error and Warning objects next to the
 * affiliates.
 */
package com.nordenia.shopfactor.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.Warning;

import java.util.ArrayList;
import java.util.List;

public class AffiliateResponse {

    @SerializedName("Error")
    @Expose
    public Error Error;
    @SerializedName("Warning")
    @Expose
    public Warning Warning;
    @SerializedName("Affiliates")
    @Expose
    public List<Affiliate> Affiliates = new ArrayList<Affiliate>();

}
