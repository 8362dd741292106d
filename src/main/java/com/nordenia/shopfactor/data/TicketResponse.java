/*
 * Reply whose "Data" object is a single ticket. getTicket returns null when Data is absent.
 */
package com.nordenia.shopfactor.data;

import com.google.gson.annotations.SerializedName;
import com.nordenia.shopfactor.data.base.BaseTicketResponse;

public class TicketResponse extends BaseTicketResponse {

    @SerializedName("Data")
    Ticket ticket;

    public Ticket getTicket() {
        return ticket;
    }
}
