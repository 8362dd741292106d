package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

/**
 * The party a cart or sampler order belongs to, with its host order.
 */
public class Party {
    @Expose
    public String PartyId;
    @Expose
    public String CorporateId;
    @Expose
    public String PartyDate;
    @Expose
    public HostOrder HostOrder = new HostOrder();
    @Expose
    public int GuestBags;
}
