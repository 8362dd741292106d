/*
 * Cart view returned with specials: identifiers, price type and party, OrderItem lines, Promotions
 * and AdditionalData, plus warning and error.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.partyplanning.core.entity.Promotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecialsResponse {

    @Expose public String CartId;
    @Expose public String OrderId;
    @Expose public String OrderType;
    @Expose public String CustomerId;
    @Expose public String PriceType;
    @Expose public String PartyId;
    /**
     * These lists and the map start empty, so iterating them needs no null check when the JSON
     * omits those keys.
     */
    @Expose public List<OrderItem> Items = new ArrayList<>();
    @Expose public List<Promotion> Promotions = new ArrayList<>();
    @Expose public Map<String, String> AdditionalData = new HashMap<>();
    @Expose public Warning Warning;
    @Expose public com.nordenia.partyplanning.core.entity.Error Error;

}
