package com.nordenia.shopfactor.settings;

import com.google.gson.annotations.Expose;

/**
 * The Facebook account data stored in the profile after a Facebook sign-in.
 */
public class FacebookProfile {
    @Expose
    public String email;
    @Expose
    public String name;
}
