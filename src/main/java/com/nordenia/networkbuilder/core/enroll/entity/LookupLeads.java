/*
 * Reply listing the leads found; the list is empty, not null, when no Leads key arrives.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class LookupLeads {
    @Expose
    public List<Lead> Leads = new ArrayList<>();
}
