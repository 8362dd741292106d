/*
 * Holds the state of one checkout as a mutable set of public fields on top of WizardPojo: the
 * party, the order, its items and donations, the autoship cart, the customer, the addresses, the
 * tracking data and the submit result. Collections and nested objects start as empty instances, so
 * callers can add to them without null checks. Customer, addresses, tracking data and the plain
 * strings start null until something assigns them.
 */
package com.nordenia.partyplanning.core.checkout.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.WizardPojo;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipCart;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.partyplanning.core.checkout.OrderCheckOut;
import com.nordenia.partyplanning.core.entity.Donation;
import com.nordenia.partyplanning.core.entity.Party;
import com.nordenia.partyplanning.core.entity.PartyReward;
import com.nordenia.partyplanning.core.entity.Promotion;
import com.nordenia.partyplanning.core.entity.responses.OrderTrackingResponse;
import com.nordenia.profiling.core.entity.ProfilingDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckOutPojo extends WizardPojo {

    //#region <PartyPlanning entities>
    @Expose
    public Party party = new Party();
    @Expose
    public OrderCheckOut Order = new OrderCheckOut();
    @Expose
    public List<OrderItem> Items = new ArrayList<>();
    public List<PartyReward> PartyRewards = new ArrayList<>();
    public List<Promotion> Promotions = new ArrayList<>();
    @Expose
    public ArrayList<Donation> Donations = new ArrayList<>();
    /**
     * Mapped to the JSON key EditableOrder rather than the field name; defaults to true when
     * absent.
     */
    @Expose
    @SerializedName("EditableOrder")
    public boolean editableOrder = true;
    @Expose
    public boolean isRemoteOrder = false;
    @Expose
    public AutoshipCart AutoshipCart = new AutoshipCart();
    @Expose
    public boolean ApplyCredits = false;
    //#endregion

    //#region <WPE Entities>
    @Expose
    public Consumer Customer;
    @Expose
    public boolean HasProp65Items;
    @Expose
    public String CorporateID;
    @Expose
    public Date syncDate;
    @Expose
    public String cartId;
    /**
     * Mapped to the JSON key OrderTrackingResponse; stays null until a response is assigned or
     * parsed.
     */
    @Expose
    @SerializedName("OrderTrackingResponse")
    public OrderTrackingResponse orderTrackingResponse;
    @Expose
    public List<String> PromoCodes = new ArrayList<>();
    @Expose
    public String orderStatus;
    //#endregion

    //#region fields
    @Expose
    public Address ShipAddress;
    @Expose
    public String ShipMethod;
    @Expose
    public Address BillAddress;
    @Expose
    public int hostOrder;
    @Expose
    public String hostId;
    @Expose
    public String partyId;
    @Expose
    public String InvitedBy;
    /**
     * Mapped to the JSON key SubmitOrder and starts as an empty instance, so reading its fields
     * before submission does not throw.
     */
    @Expose
    @SerializedName("SubmitOrder")
    public SubmitOrder submitOrder = new SubmitOrder();
    public String customerId;
    public boolean sameBillingAddress = true;
    public ProfilingDetail profileDetails;
    //#endregion
}
