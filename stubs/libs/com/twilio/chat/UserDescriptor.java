/*
 * Stand-in: com.twilio.chat.UserDescriptor, a snapshot of a user.
 */
package com.twilio.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDescriptor {

    private final String identity;
    private final JSONObject attributes;

    UserDescriptor(User user) {
        identity = user.getIdentity();
        JSONObject copy;
        try {
            copy = new JSONObject(user.getAttributes().toString());
        } catch (JSONException e) {
            copy = new JSONObject();
        }
        attributes = copy;
    }

    public String getIdentity() {
        return identity;
    }

    public JSONObject getAttributes() {
        return attributes;
    }
}
