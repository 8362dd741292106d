package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;

/** An autoship frequency; the spinners show its description. */
public class Frequency {
    @Expose
    public String id;
    @Expose
    public String description;

    @Override
    public String toString() {
        return description;
    }
}
