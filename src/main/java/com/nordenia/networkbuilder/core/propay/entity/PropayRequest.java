/*
 * Carries the payer account, the card type, number, name and country, its expiry, a description
 * and the billing address and contact as public fields. PropayManager.execute serialises them to
 * the JSON body under these same names.
 */
package com.nordenia.networkbuilder.core.propay.entity;

import com.google.gson.annotations.Expose;

/** A card to store (tokenise) under a payer account; expirationDate is MMYY. */
public class PropayRequest {
    @Expose
    public String payerAccountId;
    @Expose
    public String paymentMethodType;
    @Expose
    public String accountNumber;
    @Expose
    public String accountName;
    @Expose
    public String accountCountryCode;
    @Expose
    public String expirationDate;
    @Expose
    public String description;
    @Expose
    public String address1;
    @Expose
    public String address2;
    @Expose
    public String city;
    @Expose
    public String state;
    @Expose
    public String zipCode;
    @Expose
    public String country;
    @Expose
    public String email;
    @Expose
    public String telephoneNumber;
}
