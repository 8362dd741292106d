/*
 * Stand-in: com.twilio.chat.Member, one member of a channel and what it has read.
 */
package com.twilio.chat;

public class Member {

    public enum UpdateReason {
        LAST_CONSUMED_MESSAGE_INDEX, LAST_CONSUMPTION_TIMESTAMP, ATTRIBUTES
    }

    private final String sid = ChatStore.newSid("MB");
    private final String identity;
    private Long lastConsumedMessageIndex;

    Member(String identity) {
        this.identity = identity;
    }

    public String getSid() {
        return sid;
    }

    public String getIdentity() {
        return identity;
    }

    public synchronized Long getLastConsumedMessageIndex() {
        return lastConsumedMessageIndex;
    }

    synchronized void setLastConsumedMessageIndex(Long index) {
        lastConsumedMessageIndex = index;
    }
}
