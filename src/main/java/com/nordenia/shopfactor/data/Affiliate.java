/*
 * Holds one affiliate record mapped from JSON by Gson, including merchant, freight, sharing and
 * tax settings, plus a local selected flag.
 */
package com.nordenia.shopfactor.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Affiliate {

    @SerializedName("Id")
    @Expose
    public String Id;
    @SerializedName("Name")
    @Expose
    public String Name;
    @SerializedName("MerchantVendor")
    @Expose
    public String MerchantVendor;
    @SerializedName("MerchantUser")
    @Expose
    public String MerchantUser;
    @SerializedName("MerchantPassword")
    @Expose
    public String MerchantPassword;
    @SerializedName("FreigthProgram")
    @Expose
    public String FreigthProgram;
    @SerializedName("Custom1")
    @Expose
    public String Custom1;
    @SerializedName("Custom2")
    @Expose
    public String Custom2;
    @SerializedName("FacebookImageUrl")
    @Expose
    public String FacebookImageUrl;
    @SerializedName("FacebookTitle")
    @Expose
    public String FacebookTitle;
    @SerializedName("FacebookDesc")
    @Expose
    public String FacebookDesc;
    @SerializedName("StartAt")
    @Expose
    public String StartAt;
    /**
     * With no SerializedName, Gson maps this field under its own name unless a naming policy
     * changes it.
     */
    @Expose
    public String BannerImage;
    @SerializedName("Realm")
    @Expose
    public String Realm;
    @SerializedName("MessageSms")
    @Expose
    public String MessageSms;
    @SerializedName("TaxEnabled")
    @Expose
    public Boolean TaxEnabled;
    /**
     * Lacks Expose, so a Gson instance limited to exposed fields neither reads nor writes it.
     */
    public boolean selected;

    @Override
    public String toString() {
        // Any list or spinner that renders items by toString shows the affiliate's Name, or "null"
        // when Name is missing.
        return Name;
    }

}
