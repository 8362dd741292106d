/*
 * Result of submitting an order: order, payment and booked party ids, free-form AdditionalData
 * that starts empty, and warning and error slots.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Warning;

import java.util.HashMap;
import java.util.Map;

public class SubmitOrderResponse {
    @Expose public String OrderId;
    @Expose public String PaymentId;
    @Expose public String BookPartyId;
    @Expose public Map<String, String> AdditionalData = new HashMap<>();
    @Expose public Warning Warning;
    @Expose public com.nordenia.partyplanning.core.entity.Error Error;
}
