/*
 * Stand-in: com.twilio.accessmanager.AccessManager. Holds the current access token, reads its
 * expiry ("exp", seconds, in the JWT payload) and tells its listener 3 minutes before and at
 * expiry; updateToken hands a new token to every TokenUpdateListener.
 */
package com.twilio.accessmanager;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccessManager {

    private static final long WILL_EXPIRE_MILLIS = 3 * 60 * 1000;

    public interface Listener {
        void onTokenWillExpire(AccessManager accessManager);

        void onTokenExpired(AccessManager accessManager);

        void onError(AccessManager accessManager, String error);
    }

    public interface TokenUpdateListener {
        void onTokenUpdated(String token);
    }

    private final Listener listener;
    private final List<TokenUpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String token;
    private long expiresAt;

    public AccessManager(String token, Listener listener) {
        this.listener = listener;
        setToken(token);
    }

    public void addTokenUpdateListener(TokenUpdateListener listener) {
        updateListeners.add(listener);
    }

    public void removeTokenUpdateListener(TokenUpdateListener listener) {
        updateListeners.remove(listener);
    }

    public String getToken() {
        return token;
    }

    public boolean isTokenExpired() {
        return token == null || System.currentTimeMillis() >= expiresAt;
    }

    public void updateToken(String token) {
        setToken(token);
        if (token != null) {
            for (TokenUpdateListener updateListener : updateListeners) {
                updateListener.onTokenUpdated(token);
            }
        }
    }

    private void setToken(String token) {
        this.token = token;
        handler.removeCallbacksAndMessages(null);
        if (token == null) {
            return;
        }
        try {
            String payload = new String(Base64.decode(token.split("\\.")[1],
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
            expiresAt = new JSONObject(payload).getLong("exp") * 1000;
        } catch (Exception e) {
            expiresAt = 0;
            if (listener != null) listener.onError(this, "Invalid access token");
            return;
        }
        long left = expiresAt - System.currentTimeMillis();
        handler.postDelayed(() -> listener.onTokenWillExpire(this), Math.max(0, left - WILL_EXPIRE_MILLIS));
        handler.postDelayed(() -> listener.onTokenExpired(this), Math.max(0, left));
    }
}
