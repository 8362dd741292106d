/*
 * Gson model of a member's sponsor. It has the same identity, contact and address fields as a
 * member search result, but its own Sponsor field is a plain string rather than a nested object.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class Sponsor {

    @Expose
    public String Id;

    @Expose
    public String UserName;

    @Expose
    public String CustomerId;

    @Expose
    public String RepId;

    @Expose
    public String DisplayName;

    @Expose
    public String FirstName;

    @Expose
    public String LastName;

    @Expose
    public String EmailAddress;

    @Expose
    public String Phone;

    @Expose
    public String Type;

    @Expose
    public String IsActive;

    @Expose
    public Address BillAddress;

    @Expose
    public Address ShipAddress;

    @Expose
    public String Sponsor;

}
