/*
 * Groups the data for a donation calculation: cause, price and donation types, org unit, corporate
 * id, ship method, the donations, the customer, order and cart ids, extra data and both addresses.
 * @Expose matters only to a Gson instance built to exclude fields without it.
 */
package com.nordenia.donation.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.partyplanning.core.entity.Donation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CalculateDonationPojo {

    @Expose
    public String Cause;

    @Expose
    public String PriceType;

    @Expose
    public String DonationType;

    @Expose
    public String OrgUnit;

    @Expose
    public String CorporateId;

    @Expose
    public String ShipMethod;

    /**
     * Starts as an empty list rather than null, so callers can add donations at once;
     * AdditionalData is set up the same way.
     */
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

    @Expose
    public Address BillAddress;

    @Expose
    public Address ShipAddress;

}
