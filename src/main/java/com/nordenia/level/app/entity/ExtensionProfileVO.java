package com.nordenia.level.app.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.partyplanning.core.entity.Error;

/**
 * Gson record of the profile extension "AnonymousUserInfo" and of the become-a-promoter request
 * and answer; the field names are the JSON keys.
 */
public class ExtensionProfileVO {

    @Expose
    public String UserId;
    @Expose
    public String MemberId;
    @Expose
    public String FirstName;
    @Expose
    public String LastName;
    @Expose
    public String Username;
    @Expose
    public String Password;
    @Expose
    public String Email;
    @Expose
    public String Mobile;
    @Expose
    public String Phone;
    @Expose
    public String Pin;
    @Expose
    public String SponsorId;
    @Expose
    public String SponsorFullName;
    @Expose
    public String CustomerId;
    @Expose
    public Address ShippingAddress;
    @Expose
    public Error Error;
}
