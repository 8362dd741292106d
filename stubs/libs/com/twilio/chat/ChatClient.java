/*
 * Stand-in: com.twilio.chat.ChatClient. A client is made from an access token whose payload (the
 * JWT's middle part) names the user in grants.identity; it then reads and writes the in-memory
 * chat service (ChatStore) as that user.
 */
package com.twilio.chat;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ChatClient {

    public enum SynchronizationStatus {
        STARTED, CHANNELS_COMPLETED, COMPLETED, FAILED
    }

    public enum ConnectionState {
        CONNECTING, CONNECTED, DISCONNECTED, DENIED, FATAL_ERROR
    }

    public static class Properties {
        private final String region;
        private final boolean deferCertificateTrustToPlatform;

        Properties(String region, boolean deferCertificateTrustToPlatform) {
            this.region = region;
            this.deferCertificateTrustToPlatform = deferCertificateTrustToPlatform;
        }

        public String getRegion() {
            return region;
        }

        public boolean getDeferCertificateTrustToPlatform() {
            return deferCertificateTrustToPlatform;
        }

        public static class Builder {
            private String region = "us1";
            private boolean defer;

            public Builder setRegion(String region) {
                this.region = region;
                return this;
            }

            public Builder setDeferCertificateTrustToPlatform(boolean defer) {
                this.defer = defer;
                return this;
            }

            public Properties createProperties() {
                return new Properties(region, defer);
            }
        }
    }

    private final String identity;
    private final Context application;
    private final Users users;
    private final Channels channels;
    private final Map<String, Channel> channelObjects = new HashMap<>();
    private ChatClientListener listener;
    private String fcmToken;

    private ChatClient(String identity, Context application) {
        this.identity = identity;
        this.application = application;
        this.users = new Users(this);
        this.channels = new Channels(this);
    }

    public static void create(Context context, String accessToken, Properties properties,
                              CallbackListener<ChatClient> listener) {
        String identity = identityOf(accessToken);
        if (identity == null) {
            ChatStore.error(listener, 20101, "Invalid Access Token");
            return;
        }
        ChatClient client = new ChatClient(identity, context.getApplicationContext());
        // Clients of another application instance belong to a process that is gone.
        for (ChatClient old : ChatStore.CLIENTS) {
            if (old.application != client.application) ChatStore.drop(old);
        }
        ChatStore.user(identity);
        ChatStore.CLIENTS.add(client);
        ChatStore.success(listener, client);
    }

    /** grants.identity of the token's payload, or null when the token is not one. */
    static String identityOf(String token) {
        try {
            // Only the payload is decoded: the signature is not checked and no service is
            // contacted, whereas the Twilio SDK has the service accept or refuse the token.
            String[] parts = token.trim().split("\\.");
            String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                    StandardCharsets.UTF_8);
            String identity = new JSONObject(payload).getJSONObject("grants").getString("identity");
            return identity.isEmpty() ? null : identity;
        } catch (Exception e) {
            return null;
        }
    }

    public String getMyIdentity() {
        return identity;
    }

    public Users getUsers() {
        return users;
    }

    public Channels getChannels() {
        return channels;
    }

    public void setListener(ChatClientListener listener) {
        this.listener = listener;
    }

    ChatClientListener listener() {
        return listener;
    }

    /** This client's one Channel object for a channel. */
    synchronized Channel channel(ChatStore.ChannelData data) {
        Channel channel = channelObjects.get(data.sid);
        if (channel == null) {
            channel = new Channel(this, data);
            channelObjects.put(data.sid, channel);
        }
        return channel;
    }

    public void registerFCMToken(String token, StatusListener listener) {
        // The token is only kept here and no push notification is ever sent, whereas the Twilio
        // SDK registers it with the service for push notifications.
        fcmToken = token;
        ChatStore.success(listener);
    }

    public void unregisterFCMToken(String token, StatusListener listener) {
        fcmToken = null;
        ChatStore.success(listener);
    }

    /** A new token must name the same user. */
    public void updateToken(String token, StatusListener listener) {
        if (identity.equals(identityOf(token))) {
            ChatStore.success(listener);
        } else {
            ChatStore.error(listener, 20101, "Invalid Access Token");
        }
    }

    public void shutdown() {
        ChatStore.drop(this);
        listener = null;
    }
}
