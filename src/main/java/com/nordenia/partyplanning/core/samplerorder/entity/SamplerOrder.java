/*
 * Holds a sampler order as it moves to and from the server. It carries the host's contact details
 * and name, the chosen sampler, gift and add-on ids, and the ship and bill addresses. It also
 * carries the payment card, amounts and status, plus any error or warning.
 */
package com.nordenia.partyplanning.core.samplerorder.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Warning;

public class SamplerOrder {
    /**
     * Values intended for SamplerStatus; nothing here enforces them, since that field is a plain
     * String.
     */
    public static final String STATUS_EMPTY = "Empty";
    public static final String STATUS_CREATED = "Created";
    public static final String STATUS_VOID = "Void";
    public static final String STATUS_SHIPPED = "Shipped";
    @Expose
    public String SamplerOrderId;

    @Expose
    public String CorporateId;
    @Expose
    public String SamplerHostEmail;
    @Expose
    public String SamplerHostPhone;

    @Expose
    public String HostId;

    @Expose
    public String HostFirstName;

    @Expose
    public String HostLastName;

    @Expose
    public String HostGiftInventoryId;

    @Expose
    public String Sampler_InventoryId;

    @Expose
    public String AddOnInventoryId;

    @Expose
    public String PartyId;

    @Expose
    public Address SamplerShipAddress;
    @Expose
    public Address SamplerBillAddress;

    @Expose
    public String SamplerStatus;

    /**
     * All four amounts are doubles that default to 0.0 until set.
     */
    @Expose
    public double SubtotalAmount;

    @Expose
    public double ShipCost;

    @Expose
    public double TaxAmount;

    @Expose
    public double TotalAmount;

    @Expose
    public Card PaymentCard;


    /**
     * This Error is the party planning entity type, written with its full name, while Warning
     * comes from the shared common entities.
     */
    @Expose
    public com.nordenia.partyplanning.core.entity.Error Error;

    @Expose
    public Warning Warning;
}
