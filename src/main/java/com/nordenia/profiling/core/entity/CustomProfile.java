/*
 * Gson entity pairing a profile id and email with a list of name/value preferences, all fields
 * marked @Expose.
 */
package com.nordenia.profiling.core.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class CustomProfile {
    @Expose
    public String ProfileId;
    @Expose
    public List<Preference> Preferences = new ArrayList<Preference>();
    @Expose
    public String Email;
}
