/*
 * Gson request body that sends a list of phone numbers and one country code under the JSON keys
 * PhNumbers and CountryCode.
 */
package com.nordenia.share.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CheckPhoneNumberRequest {
    // *************  INFO  *************
    @Expose
    @SerializedName("PhNumbers")
    public List<String> phNumbers = new ArrayList<>();

    @Expose
    @SerializedName("CountryCode")
    public String countryCode;
}
