/*
 * Gson data holder for an order's totals request, covering the cart, customer, addresses, order
 * and party ids, booking, price type, line items, specials, rewards, donations and free-form
 * additional data. Each field carries @Expose, so all of them take part when the Gson instance
 * honours that annotation. The collections start empty, so a new instance serialises them as empty
 * arrays instead of leaving them out.
 */
package com.nordenia.partyplanning.core.checkout;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.partyplanning.core.entity.Booking;
import com.nordenia.partyplanning.core.entity.Donation;
import com.nordenia.partyplanning.core.entity.Reward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckOutTotals {
    @Expose public String CartId;
    @Expose public String OrgUnit;
    @Expose public Consumer Customer;
    @Expose public Address ShipAddress;
    @Expose public String ShipMethod;
    @Expose public Address BillAddress;
    @Expose public String OrderId;
    @Expose public String CorporateId;
    @Expose public String OrderType;
    @Expose public String HostId;
    @Expose public String PartyId;

    @Expose public Booking Booking;
    @Expose public String PriceType;

    @Expose public List<OrderItem> Items = new ArrayList<>();
    @Expose public List<Special> Specials = new ArrayList<>();
    @Expose public List<Reward> Rewards = new ArrayList<>();
    @Expose public ArrayList<Donation> Donations = new ArrayList<>();

    /**
     * Extra string key-value pairs, empty unless a caller adds entries.
     */
    @Expose public Map<String, String> AdditionalData = new HashMap<>();
}
