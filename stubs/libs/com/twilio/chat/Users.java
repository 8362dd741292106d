/*
 * Stand-in: com.twilio.chat.Users, the users seen by one client.
 */
package com.twilio.chat;

public class Users {

    private final ChatClient client;

    Users(ChatClient client) {
        this.client = client;
    }

    public User getMyUser() {
        return ChatStore.user(client.getMyIdentity());
    }

    public void getUserDescriptor(String identity, CallbackListener<UserDescriptor> listener) {
        User user = ChatStore.USERS.get(identity);
        if (user == null) {
            ChatStore.error(listener, 50400, "User not found: " + identity);
        } else {
            ChatStore.success(listener, new UserDescriptor(user));
        }
    }
}
