package com.nordenia.invitation.entity;

import com.google.gson.annotations.Expose;

/**
 * A guest invited to a party, as the invitation page hands it over; it becomes a guest cart.
 */
public class CartInvitation {
    @Expose
    public String FirstName;
    @Expose
    public String LastName;
    @Expose
    public String Phone;
    @Expose
    public String Email;
    @Expose
    public String InviteBy;
    @Expose
    public String Address1;
    @Expose
    public String Address2;
    @Expose
    public String City;
    @Expose
    public String State;
    @Expose
    public String ZIP;
}
