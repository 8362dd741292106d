/*
 * Holds one flag saying whether a message may be sent; it defaults to false.
 */
package com.nordenia.level.app.chatsupport.entity;

public class SendMessageState {
    private boolean CanSendMessage;

    public boolean isCanSendMessage() {
        return CanSendMessage;
    }

    public void setCanSendMessage(boolean canSendMessage) {
        this.CanSendMessage = canSendMessage;
    }
}
