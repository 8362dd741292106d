/*
 * Stand-in: com.twilio.chat.internal.HandlerUtil.
 */
package com.twilio.chat.internal;

import android.os.Handler;
import android.os.Looper;

public final class HandlerUtil {

    private HandlerUtil() {
    }

    /** A handler on the calling thread's looper, or the main looper when the thread has none. */
    public static Handler setupListenerHandler() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }
}
