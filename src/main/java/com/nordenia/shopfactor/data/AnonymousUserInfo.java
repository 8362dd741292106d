/*
 * Gson model for an anonymous user's identity, contact details, credentials, shipping address, and
 * any Error or Warning in a reply.
 */
package com.nordenia.shopfactor.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Warning;

public class AnonymousUserInfo {

    @Expose
    public String AnonymousId;
    @SerializedName("Error")
    @Expose
    public com.nordenia.partyplanning.core.entity.Error error;
    @SerializedName("Warning")
    @Expose
    public Warning warning;
    @Expose
    public String FirstName;
    @Expose
    public String LastName;
    @Expose
    public String Email;
    @Expose
    public String Mobile;
    @Expose
    public String Username;
    @Expose
    public String UserName;
    @Expose
    public String Password;
    @Expose
    public Address ShippingAddress;

    /**
     * These fields lack Expose, so a Gson instance that only handles exposed fields leaves them
     * out.
     */
    public String SponsorUsername;
    public String SponsorPhone;
    public String SponsorFullName;
    public String CustomerId;
    public String UserId;
    public String corporateId;
    public String SponsorId;

}
