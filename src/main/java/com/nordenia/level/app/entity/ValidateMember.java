/*
 * Gson entity for a member returned by validation, with identity, contact details, addresses,
 * terms and sponsor.
 */
package com.nordenia.level.app.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.level.app.gateway.level.Sponsor;
import com.nordenia.networkbuilder.core.common.entity.Address;

public class ValidateMember {
    @Expose
    public String Id;
    @Expose
    public String CustomerId;
    @Expose
    public String FirstName;
    @Expose
    public String LastName;
    @Expose
    public String DisplayName;
    @Expose
    public String UserName;
    @Expose
    public String Type;
    @Expose
    public String RepId;
    @Expose
    public String EmailAddress;
    @Expose
    public Address BillAddress;
    @Expose
    public Address ShipAddress;
    @Expose
    public String Phone;
    /**
     * IsActive arrives as a String, not a boolean, so compare text rather than testing a flag.
     */
    @Expose
    public String IsActive;

    @Expose
    public TermsAgreement TermsAgreement;
    @Expose
    public Sponsor Sponsor;
}
