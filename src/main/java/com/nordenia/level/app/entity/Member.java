/*
 * Gson record of a member whose five string fields are mapped from capitalized JSON keys such as
 * "MemberId" to camel-case fields. @Expose only matters for a Gson built to exclude fields without
 * it; a plain Gson maps every field anyway.
 */
package com.nordenia.level.app.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson record of a member as the back office messages take it ("MemberId" names the member).
 */
public class Member {

    @Expose
    @SerializedName("FirstName")
    private String firstName;
    @Expose
    @SerializedName("MiddleName")
    private String middleName;
    @Expose
    @SerializedName("LastName")
    private String lastName;
    /**
     * Read from and written to the "MemberId" key; getMemberId returns null when the JSON lacked
     * it.
     */
    @Expose
    @SerializedName("MemberId")
    private String memberId;
    @Expose
    @SerializedName("UserName")
    private String userName;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getUserName() {
        return userName;
    }
}
