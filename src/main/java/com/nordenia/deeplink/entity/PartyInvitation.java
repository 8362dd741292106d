/*
 * Describes one party invitation as Gson reads and writes it, with each field bound by
 * @SerializedName to a JSON key. Every key matches its capitalized field name except HostPhone's.
 * The class implements Serializable, so Java serialization of an instance also needs the types of
 * its object fields to be serializable whenever those fields are set.
 */
package com.nordenia.deeplink.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

public class PartyInvitation implements Serializable {

    @SerializedName("Address1")
    public String Address1;
    @SerializedName("Address2")
    public String Address2;
    @SerializedName("City")
    public String City;
    /**
     * Invited contacts as a string-to-string map; it stays null when the JSON has no such key.
     */
    @SerializedName("ContactsInvited")
    public HashMap<String, String> ContactsInvited;
    @SerializedName("Country")
    public String Country;
    @SerializedName("County")
    public String County;
    @SerializedName("Date")
    public String Date;
    @SerializedName("EndTime")
    public String EndTime;
    @SerializedName("HostEmail")
    public String HostEmail;
    @SerializedName("HostFirstName")
    public String HostFirstName;
    @SerializedName("HostId")
    public String HostId;
    @SerializedName("HostLastName")
    public String HostLastName;
    @SerializedName("HostMobile")
    public String HostMobile;
    /**
     * Binds to the lowercase JSON key "phone", not "HostPhone", so renaming the field keeps the
     * wire name but editing the annotation changes which key fills it.
     */
    @SerializedName("phone")
    public String HostPhone;
    @SerializedName("InvitationType")
    public String InvitationType;
    @SerializedName("Name")
    public String Name;
    @SerializedName("PartyCreator")
    public PartyCreator PartyCreator;
    @SerializedName("PartyId")
    public String PartyId;
    @SerializedName("StartTime")
    public String StartTime;
    @SerializedName("State")
    public String State;
    @SerializedName("ZipCode")
    public String ZipCode;


}
