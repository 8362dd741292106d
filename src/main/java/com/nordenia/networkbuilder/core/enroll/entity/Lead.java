package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;

/** A lead found by LookupLeads; the pick list shows its name. */
public class Lead {
    @Expose
    public String FirstName;
    @Expose
    public String LastName;

    @Override
    public String toString() {
        return FirstName + " " + LastName;
    }
}
