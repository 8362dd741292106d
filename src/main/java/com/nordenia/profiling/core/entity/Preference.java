/*
 * Gson entity for one named preference value; under default naming its capitalized field names
 * become the JSON keys.
 */
package com.nordenia.profiling.core.entity;

import com.google.gson.annotations.Expose;

public class Preference {
    @Expose
    public String Name;
    @Expose
    public String Value;

    public Preference(String name, String value) {
        Name = name;
        Value = value;
    }
}
