/*
 * Gson-mapped list of Booking entries with warning and error slots; Bookings starts empty, so
 * callers can iterate it even when the JSON has no such key.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.partyplanning.core.entity.Booking;

import java.util.ArrayList;
import java.util.List;

public class BookingResponse {

    @Expose public List<Booking> Bookings = new ArrayList<>();
    @Expose public Warning Warning;
    @Expose public com.nordenia.partyplanning.core.entity.Error Error;
}
