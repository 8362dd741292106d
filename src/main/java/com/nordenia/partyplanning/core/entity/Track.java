/*
 * One tracking record, in which @SerializedName maps the JSON keys Company, TrackNumber and Url
 * onto the lower-case fields.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Track {
    @SerializedName("Company")
    @Expose
    public String company;
    @SerializedName("TrackNumber")
    @Expose
    public String trackNumber;
    @SerializedName("Url")
    @Expose
    public String url;
}
