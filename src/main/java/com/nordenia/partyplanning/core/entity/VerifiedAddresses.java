package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

/**
 * The addresses of a PPVerifyAddress reply; a Result is set only on an address that failed.
 */
public class VerifiedAddresses {
    @Expose
    public VerifiedAddress ShipAddress = new VerifiedAddress();
    @Expose
    public VerifiedAddress BillAddress = new VerifiedAddress();

    public static class VerifiedAddress {
        @Expose
        public Error Result;
    }
}
