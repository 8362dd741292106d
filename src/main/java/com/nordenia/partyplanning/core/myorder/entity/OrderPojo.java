/*
 * Holds the state of the my-order wizard on top of WizardPojo, as a Gson-mapped object. @Expose
 * only filters fields when Gson is built to require it. submitOrder starts as an empty
 * SubmitOrder, so JsonExtraData can read its fields without checking it for null.
 */
package com.nordenia.partyplanning.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.WizardPojo;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;

import java.util.ArrayList;
import java.util.List;

public class OrderPojo extends WizardPojo {
    @Expose
    @SerializedName("Host")
    public Consumer host;
    @Expose
    public Consumer Customer;
    @Expose
    @SerializedName("Order")
    public Order order;
    @Expose
    public String partyId;
    @Expose
    public String CartId;
    @Expose
    public boolean HasProp65Items;

    @Expose
    @SerializedName("SubmitOrder")
    public SubmitOrder submitOrder = new SubmitOrder();

    /**
     * Starts true, so an order stays editable until something sets this to false.
     */
    @Expose
    @SerializedName("EditableOrder")
    public boolean editableOrder = true;


    /**
     * Credits start off and the promo code list starts empty rather than null.
     */
    @Expose
    public boolean ApplyCredits = false;

    @Expose
    public List<String> PromoCodes = new ArrayList<>();

}
