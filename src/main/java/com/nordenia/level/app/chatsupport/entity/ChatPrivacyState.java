/*
 * Holds one flag saying whether chat privacy is on; it defaults to false.
 */
package com.nordenia.level.app.chatsupport.entity;

public class ChatPrivacyState {
    private boolean ChatPrivacyEnabled;

    public boolean isChatPrivacyEnabled() {
        return ChatPrivacyEnabled;
    }

    public void setChatPrivacyEnabled(boolean chatPrivacyEnabled) {
        this.ChatPrivacyEnabled = chatPrivacyEnabled;
    }
}
