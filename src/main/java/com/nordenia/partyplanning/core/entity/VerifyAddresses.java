/*
 * Wraps the shipping and billing addresses in one Addresses field.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

/**
 * Body of PPVerifyAddress.
 */
public class VerifyAddresses {
    @Expose
    public Addresses Addresses;
}
