/*
 * Stand-in: com.twilio.chat.User, one chat user and its attributes.
 */
package com.twilio.chat;

import org.json.JSONObject;

import java.util.Date;

public class User {

    public enum UpdateReason {
        FRIENDLY_NAME, ATTRIBUTES, REACHABILITY_ONLINE, REACHABILITY_NOTIFIABLE
    }

    private final String identity;
    /** The user's sid and creation date, which the service's REST API shows. */
    final String sid = ChatStore.newSid("US");
    final Date dateCreated = new Date();
    private JSONObject attributes = new JSONObject();

    User(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    public synchronized JSONObject getAttributes() {
        return attributes;
    }

    public void setAttributes(JSONObject attributes, StatusListener listener) {
        synchronized (this) {
            this.attributes = attributes == null ? new JSONObject() : attributes;
        }
        for (final ChatClient client : ChatStore.CLIENTS) {
            if (identity.equals(client.getMyIdentity()) && client.listener() != null) {
                ChatStore.post(() -> client.listener().onUserUpdated(this, UpdateReason.ATTRIBUTES));
            }
        }
        ChatStore.success(listener);
    }
}
