/*
 * Stand-in: com.twilio.chat.StatusListener, the outcome of an asynchronous chat call.
 */
package com.twilio.chat;

public abstract class StatusListener {

    public abstract void onSuccess();

    public void onError(ErrorInfo errorInfo) {
    }
}
