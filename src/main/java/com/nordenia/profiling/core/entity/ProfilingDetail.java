/*
 * Gson entity holding a profile id, an email and two string maps; MyProfilingFragment reads the
 * classification from the profile map under the key Classification.
 */
package com.nordenia.profiling.core.entity;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

public class ProfilingDetail {
    @Expose
    public String profileId;
    @Expose
    public Map<String, String> preferences = new HashMap<String, String>();
    @Expose
    public String email;
    @Expose
    public Map <String, String> profile = new HashMap<>();
    
    
}
