/*
 * Gson result of a member lookup: identifiers, names, contact data and type. It also carries
 * billing and shipping addresses, the member's Sponsor object and a message.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class SearchMemberResponse {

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

    /**
     * A string, not a boolean, so it carries the value exactly as the JSON gives it.
     */
    @Expose
    public String IsActive;

    @Expose
    public Address BillAddress;

    @Expose
    public Address ShipAddress;

    @Expose
    public Sponsor Sponsor;

    @Expose
    public String Message;

}
