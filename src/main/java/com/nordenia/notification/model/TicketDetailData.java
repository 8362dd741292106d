/*
 * Notification message data that adds a ticket id and a user id to the inherited action.
 */
package com.nordenia.notification.model;

public class TicketDetailData extends BaseMessageData {

    private String ticketId;

    private String userId;

    public String getTicketId() {
        return ticketId;
    }

    public String getUserId() {
        return userId;
    }
}
