/*
 * Party summary read from JSON: host identifiers, sales figures, earned PartyRewards, bookings and
 * free-form AdditionalData, plus warning and error.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.partyplanning.core.entity.Booking;
import com.nordenia.partyplanning.core.entity.PartyReward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartyTotalsResponse {

    @Expose public String PartyId;
    @Expose public String PartyStatus;
    @Expose public String HostId;
    @Expose public String HostCartId;
    @Expose public String HostOrderId;
    @Expose public double AmountHostOrder;
    /**
     * GuestOrders and OutsideOrders sit beside AmountGuestOrders and AmountOutsideOrders; each
     * comes from its own JSON key, and none is derived here.
     */
    @Expose public double GuestOrders;
    @Expose public int GuestBags;
    @Expose public double TotalSales;
    @Expose public double AmountGuestOrders;
    @Expose public double OutsideOrders;
    @Expose public double AmountOutsideOrders;
    /**
     * The lists and the map are initialized, so a reply lacking them yields empty collections,
     * while the numeric fields default to 0.
     */
    @Expose public List<PartyReward> PartyRewards = new ArrayList<>();
    @Expose public double ApplicableRewardAmount;
    @Expose public List<Booking> Bookings = new ArrayList<>();
    @Expose public Map<String, String> AdditionalData = new HashMap<>();
    @Expose public com.nordenia.partyplanning.core.entity.Error Error;
    @Expose public Warning Warning;
}
