package com.nordenia.partyplanning.core.enroll.entity;

import com.google.gson.annotations.Expose;

/**
 * One city/county/state match of a zip code lookup.
 */
public class ZipBlock {
    @Expose
    public String City;
    @Expose
    public String County;
    @Expose
    public String State;

    @Override
    public String toString() {
        return City + ", " + County + ", " + State;
    }
}
