/*
 * Carries the inputs for pricing a sampler order: party id, the sampler, gift and add-on inventory
 * ids, the corporate id and the ship address.
 */
package com.nordenia.partyplanning.core.samplerorder.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;

public class CalculateSamplerOrder {
    @Expose
    public String PartyId;
    @Expose
    public String Sampler_InventoryId;

    @Expose
    public String GiftInventoryId;

    @Expose
    public String AddOnInventoryId;

    @Expose
    public String CorporateID;

    @Expose
    public Address SamplerShipAddress;
}
