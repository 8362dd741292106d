/*
 * Carries a success flag and an error string, readable only through its two getters.
 */
package com.nordenia.shopfactor.data.base;

public class BaseTicketResponse {
    boolean IsSuccessful;
    String Error;

    public boolean isSuccessful() {
        return IsSuccessful;
    }

    public String getError() {
        return Error;
    }
}
