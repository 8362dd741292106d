/*
 * Gson-mapped booking record: event date and times as strings, status, booking id and name, and
 * the host as a Consumer.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Consumer;

public class Booking {

    @Expose
    public String EventDate;
    @Expose
    public String StartTime;
    @Expose
    public String EndTime;
    @Expose
    public String Status;
    @Expose
    public String BookId;
    @Expose
    public String BookName;
    @Expose
    public Consumer Host;
}
