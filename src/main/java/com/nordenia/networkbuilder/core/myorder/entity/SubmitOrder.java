/*
 * Full order submission payload, serialized by Gson. It holds cart items, specials, the
 * party-planning booking, rewards and donations, the consumer and addresses, payment, totals and
 * status fields, with the calculated Order and an AutoshipCart nested inside. Collections start
 * empty, so a freshly built request carries [] rather than null, which Gson would otherwise leave
 * out of the JSON.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.CustomData;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.networkbuilder.core.common.entity.TransactionStatus;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipCart;
import com.nordenia.partyplanning.core.entity.Booking;
import com.nordenia.partyplanning.core.entity.Donation;
import com.nordenia.partyplanning.core.entity.Reward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubmitOrder {
    @Expose
    public String CorporateId;
    @Expose
    public boolean ApplyCredits;
    @Expose
    public Booking Booking;
    @Expose
    public String PartyId;
    @Expose
    public List<OrderItem> Items = new ArrayList<>();
    @Expose
    public List<Special> Specials = new ArrayList<>();
    @Expose
    public List<Reward> Rewards = new ArrayList<>();
    @Expose
    public ArrayList<Donation> Donations = new ArrayList<>();
    /**
     * Primitive booleans here and in ApplyCredits and HostOrder are always written, as false when
     * unset, unlike the object fields.
     */
    @Expose
    public boolean RoundUp = false;
    @Expose
    public Consumer Consumer;
    @Expose
    public Address BillAddress;
    @Expose
    public Address ShipAddress;
    /**
     * This is a string map, so it serializes as a JSON object of key-value pairs, unlike the
     * list-of-objects AdditionalData in the order entities.
     */
    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();
    @Expose
    public Order Order;
    @Expose
    public String OrderId;
    @Expose
    public String OrgUnit;
    @Expose
    public AutoshipCart AutoshipCart;
    @Expose
    public String OrderStatus;
    @Expose
    public String OrderType;
    @Expose
    public OrderTotal OrderTotal;
    @Expose
    public Payment Payment;
    @Expose
    public Warning Warning;
    /**
     * Uses the same Consumer type as the Consumer field but is written under its own Customer key.
     */
    @Expose
    public Consumer Customer;
    @Expose
    public String HostId;
    @Expose
    public boolean HostOrder;
    @Expose
    public double OrderAmount;
    @Expose
    public String PriceType;
    @Expose
    public String CartId;
    @Expose
    public String ShipMethod;
    @Expose
    public List<CustomData> CustomData = new ArrayList<>();
    @Expose
    public TransactionStatus TransactionStatus;

}
