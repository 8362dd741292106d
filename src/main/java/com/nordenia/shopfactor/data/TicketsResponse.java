/*
 * Reply whose "Data" array is a list of tickets. getTickets returns null when Data is absent.
 */
package com.nordenia.shopfactor.data;

import com.google.gson.annotations.SerializedName;
import com.nordenia.shopfactor.data.base.BaseTicketResponse;

import java.util.List;

public class TicketsResponse extends BaseTicketResponse {

    @SerializedName("Data")
    List<Ticket> tickets;

    public List<Ticket> getTickets() {
        return tickets;
    }
}
