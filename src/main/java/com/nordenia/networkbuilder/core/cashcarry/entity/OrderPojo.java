/*
 * Holds order wizard data for Gson. submitOrder starts non-null, while order and host stay null
 * until set or read from JSON.
 */
package com.nordenia.networkbuilder.core.cashcarry.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.WizardPojo;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;

public class OrderPojo extends WizardPojo {
    @Expose
    @SerializedName("SubmitOrder")
    public SubmitOrder submitOrder = new SubmitOrder();
    @Expose
    @SerializedName("Order")
    public Order order;
    @Expose
    @SerializedName("Host")
    public Consumer host;

    /**
     * Without SerializedName, the field name itself is the JSON key. The flag stays true unless
     * the JSON supplies false.
     */
    @Expose
    public boolean isFromCatalog = true;
    @Expose
    @SerializedName("EditableOrder")
    public boolean editableOrder = true;

    @Expose
    public String CartId;
}
