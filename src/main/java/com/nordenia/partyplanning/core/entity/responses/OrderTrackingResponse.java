/*
 * Tracking reply that maps the JSON keys Time, Tracks, Warning and Error onto lower-case fields
 * through @SerializedName.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.partyplanning.core.entity.Track;

import java.util.ArrayList;
import java.util.List;

public class OrderTrackingResponse {

    @SerializedName("Time")
    @Expose
    public long time;
    @SerializedName("Tracks")
    @Expose
    public List<Track> tracks = new ArrayList<>();
    @SerializedName("Warning")
    @Expose
    public Warning warning;
    @SerializedName("Error")
    @Expose
    public com.nordenia.partyplanning.core.entity.Error error;
}
