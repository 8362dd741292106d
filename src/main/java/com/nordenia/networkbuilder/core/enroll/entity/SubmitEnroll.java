/*
 * Gson-exposed enrollment submission. It groups the consultant, order total, payment, warning,
 * transaction status, custom data and the initial and autoship orders into one request or response
 * body.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.CustomData;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.TransactionStatus;
import com.nordenia.networkbuilder.core.common.entity.Warning;

import java.util.ArrayList;
import java.util.List;

public class SubmitEnroll {
    @Expose
    public Consumer Consultant;
    /**
     * The serialized name equals the field name, so the JSON key stays OrderTotal.
     */
    @Expose
    @SerializedName("OrderTotal")
    public OrderTotal OrderTotal;
    @Expose
    public Payment Payment;
    @Expose
    public Warning Warning;
    @Expose
    public TransactionStatus TransactionStatus;
    @Expose
    public List<CustomData> CustomData;
    @Expose
    public InitialOrder InitialOrder;
    @Expose
    public AutoshipOrder AutoshipOrder;


    /**
     * Only OrderTotal and CustomData are created up front. The consultant, payment, both orders,
     * warning and status remain null until assigned or deserialized.
     */
    public SubmitEnroll() {
        OrderTotal = new OrderTotal();
        CustomData = new ArrayList<>();
    }
}
