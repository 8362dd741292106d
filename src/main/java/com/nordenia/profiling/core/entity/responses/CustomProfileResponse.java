package com.nordenia.profiling.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.profiling.core.entity.Preference;

import java.util.ArrayList;
import java.util.List;

public class CustomProfileResponse {
    @Expose
    public String ProfileId;
    @Expose
    public List<Preference> Preferences = new ArrayList<Preference>();
    @Expose
    public String Classification;
    @Expose
    public String Aspiration;

    /**
     * gets a preference value based on key supplied
     * @param key key name for value
     * @return value if exists, otherwise 0 (string)
     */
    public String getValue(String key) {
        // A missing key yields "0", never null. The first matching preference wins.
        String value = "0";
        for (Preference preference : Preferences) {
            // Each preference's Name must be non-null, or equals throws.
            if (preference.Name.equals(key)) {
                value = preference.Value;
                break;
            }
        }
        return value;
    }
    
}
