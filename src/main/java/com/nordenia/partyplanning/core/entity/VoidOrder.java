/*
 * Five string identifiers (cart, corporate, order, order type and party) exposed to Gson as one
 * object.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

public class VoidOrder {
    @Expose public String CartId;
    @Expose public String CorporateId;
    @Expose public String OrderId;
    @Expose public String OrderType;
    @Expose public String PartyId;
}
