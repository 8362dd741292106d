/*
 * One message in a ticket's Responses list, mapped from JSON. It can also be built from a Ticket,
 * so that the ticket's own details can be shown as the opening message of the chat.
 */
package com.nordenia.shopfactor.data;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class TicketChat {

    @SerializedName("ResponseID")
    public long id;

    @SerializedName("TicketID")
    public long ticketId;

    @SerializedName("DateCreated")
    public String dateCreated;

    @SerializedName("ResponseBy")
    public String responseBy;

    @SerializedName("ResponseDetails")
    public String details;

    /**
     * Tells whether the message was written by the user, as opposed to the other party.
     */
    @SerializedName("IsUser")
    public boolean isUser;

    public TicketChat() {
    }

    public long getId() {
        return id;
    }

    public long getTicketId() {
        return ticketId;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getResponseBy() {
        return responseBy;
    }

    public String getDetails() {
        return details;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTicketId(long ticketId) {
        this.ticketId = ticketId;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setResponseBy(String responseBy) {
        this.responseBy = responseBy;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public boolean isUser() {
        return isUser;
    }

    public void setUser(boolean user) {
        isUser = user;
    }

    /**
     * Convert ticket to first chat message
     *
     * @param ticket the ticket whose id, details and creation date are copied
     * @param isUser whether the message belongs to the user
     */
    public TicketChat(@NonNull Ticket ticket, boolean isUser) {
        // The ticket's id goes into this message's id, not ticketId. ticketId therefore stays 0,
        // and responseBy stays null.
        setId(ticket.getId());
        setDetails(ticket.getDetails());
        setDateCreated(ticket.getDateCreated());
        setUser(isUser);
    }
}
