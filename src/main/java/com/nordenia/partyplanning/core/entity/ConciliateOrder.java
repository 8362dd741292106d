/*
 * Gson-mapped order carrying ids and org unit, customer, billing and shipping addresses, ship
 * method, price type, and the item, special and reward lists. The lists start empty, credits start
 * off and the autoship cart starts as an empty instance, so a freshly built order serializes all
 * of them as present values.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipCart;

import java.util.ArrayList;
import java.util.List;

public class ConciliateOrder {

    @Expose
    public String CustomerId;
    @Expose
    public String OrgUnit;
    @Expose
    public String Origin;
    @Expose
    public Consumer Customer;
    @Expose
    public Address BillAddress;
    @Expose
    public Address ShipAddress;
    @Expose
    public String OrderId;
    @Expose
    public String OrderType;
    @Expose
    public String PartyId;
    @Expose
    public String ShipMethod;
    @Expose
    public String PriceType;
    @Expose
    public String CorporateId;
    @Expose
    public List<OrderItem> Items = new ArrayList<>();
    @Expose
    public List<Special> Specials = new ArrayList<>();
    @Expose
    public List<Reward> Rewards = new ArrayList<>();
    /**
     * Defaults to false, so credits apply only when set explicitly or present in the JSON.
     */
    @Expose
    public boolean ApplyCredits = false;
    @Expose
    public AutoshipCart AutoshipCart = new AutoshipCart();

}
