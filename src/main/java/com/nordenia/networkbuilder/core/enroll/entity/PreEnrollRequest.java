package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;

/** RegisterLead request: the lead's personal data plus the sponsor chosen in SponsorFragment. */
public class PreEnrollRequest {
    @Expose
    public String SponsorId;
    @Expose
    public String SponsorUserName;
    @Expose
    public String FirstName;
    @Expose
    public String LastName;
    @Expose
    public String Email;
    @Expose
    public String Phone;
}
