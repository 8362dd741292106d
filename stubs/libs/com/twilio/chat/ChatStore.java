/*
 * Stand-in: the state of the chat service behind the com.twilio.chat stand-in, kept in memory for
 * the process: users, channels with their members and messages, and the live clients. Every
 * callback is posted to the main looper, as the SDK delivers its callbacks there. The service's
 * REST API (the chat REST stand-in, standin.level.LevelServices) keeps its users here too, so a
 * user made or changed on either side is the same user.
 */
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ChatStore {

    static final Map<String, User> USERS = new LinkedHashMap<>();
    static final List<ChannelData> CHANNELS = new CopyOnWriteArrayList<>();
    static final List<ChatClient> CLIENTS = new CopyOnWriteArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One channel's shared state; each client sees it through its own Channel object. */
    static final class ChannelData {
        final String sid = newSid("CH");
        String uniqueName;
        String friendlyName;
        String createdBy;
        JSONObject attributes = new JSONObject();
        Channel.ChannelType type = Channel.ChannelType.PUBLIC;
        final Date dateCreated = new Date();
        Date dateUpdated = dateCreated;
        Date lastMessageDate;
        final Map<String, Member> members = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();
        /** Pairs of a listener and the Channel object it was added to. */
        final List<Object[]> listeners = new CopyOnWriteArrayList<>();
        final List<String> typing = new ArrayList<>();
    }

    private ChatStore() {
    }

    static String newSid(String prefix) {
        StringBuilder sid = new StringBuilder(prefix);
        for (int i = 0; i < 16; i++) {
            sid.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return sid.toString();
    }

    /** The user of the identity, made on first use. */
    public static synchronized User user(String identity) {
        User user = USERS.get(identity);
        if (user == null) {
            user = new User(identity);
            USERS.put(identity, user);
        }
        return user;
    }

    /** The user of the identity; null when there is none. */
    public static synchronized User existing(String identity) {
        return USERS.get(identity);
    }

    public static synchronized List<User> users() {
        return new ArrayList<>(USERS.values());
    }

    /** A user as the REST API answers it: attributes as JSON text, dates in UTC. */
    public static JSONObject restView(User user, String serviceSid) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("sid", user.sid).put("identity", user.getIdentity()).put("service_sid", serviceSid)
                .put("friendly_name", JSONObject.NULL).put("date_created", format.format(user.dateCreated))
                .put("attributes", user.getAttributes().toString());
    }

    static ChannelData find(String sidOrUniqueName) {
        for (ChannelData data : CHANNELS) {
            if (data.sid.equals(sidOrUniqueName) || sidOrUniqueName.equals(data.uniqueName)) {
                return data;
            }
        }
        return null;
    }

    /** Disconnects a client: it and the listeners on its channels hear nothing more. */
    static void drop(ChatClient client) {
        CLIENTS.remove(client);
        for (ChannelData data : CHANNELS) {
            for (Object[] entry : data.listeners) {
                if (((Channel) entry[1]).client() == client) data.listeners.remove(entry);
            }
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void postDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    static void success(final StatusListener listener) {
        if (listener != null) post(listener::onSuccess);
    }

    static <T> void success(final CallbackListener<T> listener, final T result) {
        if (listener != null) post(() -> listener.onSuccess(result));
    }

    static void error(final StatusListener listener, int code, String message) {
        final ErrorInfo error = new ErrorInfo(code, message);
        if (listener != null) post(() -> listener.onError(error));
    }

    static void error(final CallbackListener<?> listener, int code, String message) {
        final ErrorInfo error = new ErrorInfo(code, message);
        if (listener != null) post(() -> listener.onError(error));
    }

    /** Tells every live client whose user is a member of the channel. */
    static void channelUpdated(ChannelData data, final Channel.UpdateReason reason) {
        for (final ChatClient client : CLIENTS) {
            if (data.members.containsKey(client.getMyIdentity()) && client.listener() != null) {
                final Channel channel = client.channel(data);
                post(() -> client.listener().onChannelUpdated(channel, reason));
            }
        }
    }

    static void joined(ChannelData data, String identity) {
        for (final ChatClient client : CLIENTS) {
            if (identity.equals(client.getMyIdentity()) && client.listener() != null) {
                final Channel channel = client.channel(data);
                post(() -> client.listener().onChannelJoined(channel));
            }
        }
    }

    static void deleted(ChannelData data) {
        for (final ChatClient client : CLIENTS) {
            if (data.members.containsKey(client.getMyIdentity()) && client.listener() != null) {
                final Channel channel = client.channel(data);
                post(() -> client.listener().onChannelDeleted(channel));
            }
        }
    }
}
