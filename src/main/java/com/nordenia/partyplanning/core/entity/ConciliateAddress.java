/*
 * Pairs an address id with two Address objects, BkdAddress and AppAddress, all exposed to Gson.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;

public class ConciliateAddress {
    @Expose
    public String AddressId;
    @Expose
    public Address BkdAddress;
    @Expose
    public Address AppAddress;
}
