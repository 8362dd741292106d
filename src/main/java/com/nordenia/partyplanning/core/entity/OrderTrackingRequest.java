/*
 * Request body holding corporate and order ids, serialized by Gson under the keys CorporateId and
 * OrderId while the Java fields stay camel-case.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrderTrackingRequest {
    @Expose
    @SerializedName("CorporateId")
    public String corporateId;
    @Expose
    @SerializedName("OrderId")
    public String orderId;
}
