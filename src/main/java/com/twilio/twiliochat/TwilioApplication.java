package com.twilio.twiliochat;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.nordenia.stencil.lib.ApplicationBack;

/**
 * Application base of the chat client: getInstance() is the running application, which shows the
 * chat client's notices as toasts.
 */
public abstract class TwilioApplication extends ApplicationBack {

    private static TwilioApplication instance;

    public static TwilioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** Shows text as a short toast; callable from any thread. */
    public void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
