/*
 * Contract for a chat back end: log in with a username and JSON user data, clear stored chat data,
 * and expose the underlying Twilio chat client.
 */
package com.nordenia.level.app.chatsupport;

import android.support.annotation.NonNull;

import com.twilio.twiliochat.BasicChatClient;

import org.json.JSONObject;

/**
 * Interface for a ChatService implementation
 */
public interface ChatService {
    void login(@NonNull String username, @NonNull JSONObject userData);
    void clearChatData();
    BasicChatClient getBasicChatClient();
}
