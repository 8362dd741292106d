/*
 * Gson-mapped host order: org unit, cart, party, host and order ids, order and price types,
 * customer, billing and shipping addresses, ship method and its name, and lists of items, specials
 * and rewards. The collections and the AdditionalData map start empty rather than null.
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

public class HostOrder {

    @Expose
    public String OrgUnit;
    @Expose
    public String CartId;
    @Expose
    public String PartyId;
    @Expose
    public String HostId;
    @Expose
    public String OrderId;
    @Expose
    public String OrderType;
    @Expose
    public String PriceType;
    @Expose
    public Consumer Customer;
    @Expose
    public Address BillAddress;
    @Expose
    public Address ShipAddress;
    @Expose
    public String ShipMethod;
    @Expose
    public String ShipMethodName;
    @Expose
    public List<OrderItem> Items = new ArrayList<>();
    @Expose
    public List<Special> Specials = new ArrayList<>();
    @Expose
    public List<Reward> Rewards = new ArrayList<>();
    /**
     * Free-form string key and value pairs; empty unless the JSON supplies entries.
     */
    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();


}
