/*
 * Gson-mapped party totals holding cart, party, corporate, order and host ids, order and price
 * types, customer, ship method, addresses, and lists of items, specials, rewards and donations.
 * Every collection starts empty, so totals with nothing in them serialize as empty arrays and an
 * empty map.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Special;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartyTotals {

    @Expose
    public String CartId;
    @Expose
    public String PartyId;
    @Expose
    public String CorporateId;
    @Expose
    public String OrderId;
    @Expose
    public String OrderType;
    @Expose
    public String HostId;
    @Expose
    public String PriceType;
    @Expose
    public Consumer Customer;
    @Expose
    public String ShipMethod;
    @Expose
    public Address BillAddress;
    @Expose
    public Address ShipAddress;
    @Expose
    public List<OrderItem> Items = new ArrayList<>();
    @Expose
    public List<Special> Specials = new ArrayList<>();
    @Expose
    public List<Reward> Rewards = new ArrayList<>();
    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();
    /**
     * Declared as ArrayList, matching the Donations field type in CheckOutPojo.
     */
    @Expose
    public ArrayList<Donation> Donations = new ArrayList<Donation>();

}
