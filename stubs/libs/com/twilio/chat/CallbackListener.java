/*
 * Stand-in: com.twilio.chat.CallbackListener, the result of an asynchronous chat call.
 */
package com.twilio.chat;

public abstract class CallbackListener<T> {

    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {
    }
}
