/*
 * Gson target for the sampler inventory call: samples, gifts and add-ons, plus an optional warning
 * and error. The three lists start empty rather than null, so they can be iterated when the JSON
 * leaves them out.
 */
package com.nordenia.partyplanning.core.samplerorder.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Warning;

import java.util.ArrayList;
import java.util.List;

public class SamplerInventoryResponse {
    @Expose
    public List<Sample> Samples = new ArrayList<>();
    @Expose
    public List<Gift> Gifts = new ArrayList<>();
    @Expose
    public List<AddOn> AddOns = new ArrayList<>();
    @Expose
    public Warning Warning;
    @Expose
    public com.nordenia.partyplanning.core.entity.Error Error;
}
