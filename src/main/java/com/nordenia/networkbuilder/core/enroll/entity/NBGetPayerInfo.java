package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;

/** Request of the NBGetPayerInfo message: the payer is looked up by name or by member id. */
public class NBGetPayerInfo {
    @Expose
    public String firstName;
    @Expose
    public String lastName;
    @Expose
    public String middleName;
    @Expose
    public String memberId;
}
