/*
 * Groups the data for a donation order: the same identifying fields as the calculation request,
 * plus payment details, the order amount and the discount, adjustment, subtotal, shipping and tax
 * figures.
 */
package com.nordenia.donation.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.partyplanning.core.entity.Donation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SubmitDonationPojo {

    @Expose
    public String Cause;

    @Expose
    public String PriceType;

    @Expose
    public String DonationType;

    @Expose
    public String CorporateId;

    @Expose
    public ArrayList<Donation> Donations = new ArrayList<>();

    @Expose
    public Consumer Customer;

    @Expose
    public String OrderId;

    @Expose
    public String CartId;

    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();

    /**
     * Amounts are primitive doubles, so any amount left unset is sent as 0.0 rather than being
     * left out.
     */
    @Expose
    public double OrderAmount;

    @Expose
    public double Adjustment;

    @Expose
    public double Discount;

    @Expose
    public double SubtotalAmount;

    @Expose
    public Payment Payment;

    @Expose
    public String ShipMethod;

    @Expose
    public double ShipCost;

    @Expose
    public double ShipTaxAmount;

    @Expose
    public double ShipTaxPercent;

    @Expose
    public double TaxAmount;

    @Expose
    public double TaxPercent;

    @Expose
    public Address BillAddress;

    @Expose
    public Address ShipAddress;

}
