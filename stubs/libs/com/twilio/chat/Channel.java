/*
 * Stand-in: com.twilio.chat.Channel, one client's view of a channel of the in-memory chat
 * service. A channel object synchronizes (status ALL) once something listens to it.
 */
package com.twilio.chat;

import org.json.JSONObject;

import java.util.Date;

public class Channel {

    public enum ChannelStatus {
        INVITED(0), JOINED(1), NOT_PARTICIPATING(2);

        private final int value;

        ChannelStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ChannelType {
        PUBLIC, PRIVATE
    }

    public enum SynchronizationStatus {
        NONE, IDENTIFIER, METADATA, ALL, FAILED
    }

    public enum UpdateReason {
        STATUS, LAST_CONSUMED_MESSAGE_INDEX, UNIQUE_NAME, FRIENDLY_NAME, ATTRIBUTES, LAST_MESSAGE, NOTIFICATION_LEVEL
    }

    private static final long TYPING_TIMEOUT = 5000;

    private final ChatClient client;
    final ChatStore.ChannelData data;
    private final Members members;
    private final Messages messages;
    private SynchronizationStatus synchronizationStatus = SynchronizationStatus.METADATA;

    Channel(ChatClient client, ChatStore.ChannelData data) {
        this.client = client;
        this.data = data;
        this.members = new Members(this);
        this.messages = new Messages(this);
    }

    ChatClient client() {
        return client;
    }

    String identity() {
        return client.getMyIdentity();
    }

    public String getSid() {
        return data.sid;
    }

    public String getUniqueName() {
        return data.uniqueName;
    }

    public String getFriendlyName() {
        return data.friendlyName;
    }

    public String getCreatedBy() {
        return data.createdBy;
    }

    public ChannelType getType() {
        return data.type;
    }

    public JSONObject getAttributes() {
        return data.attributes;
    }

    public Date getDateCreatedAsDate() {
        return data.dateCreated;
    }

    public Date getDateUpdatedAsDate() {
        return data.dateUpdated;
    }

    public Date getLastMessageDate() {
        return data.lastMessageDate;
    }

    public ChannelStatus getStatus() {
        // Status comes only from membership, so INVITED is never returned here, whereas the Twilio
        // SDK reports INVITED for a user who has been invited but has not joined.
        return data.members.containsKey(identity()) ? ChannelStatus.JOINED : ChannelStatus.NOT_PARTICIPATING;
    }

    public SynchronizationStatus getSynchronizationStatus() {
        return synchronizationStatus;
    }

    public Members getMembers() {
        return members;
    }

    public Messages getMessages() {
        return messages;
    }

    public void getUnconsumedMessagesCount(CallbackListener<Long> listener) {
        ChatStore.success(listener, messages.unconsumed());
    }

    public void join(StatusListener listener) {
        synchronized (data) {
            if (data.members.containsKey(identity())) {
                ChatStore.error(listener, 50404, "Member already exists");
                return;
            }
        }
        members.add(identity());
        ChatStore.success(listener);
    }

    public void addListener(ChannelListener listener) {
        data.listeners.add(new Object[]{listener, this});
        if (synchronizationStatus != SynchronizationStatus.ALL) {
            ChatStore.post(() -> {
                if (synchronizationStatus == SynchronizationStatus.ALL) return;
                synchronizationStatus = SynchronizationStatus.ALL;
                for (Object[] entry : data.listeners) {
                    if (entry[1] == this) ((ChannelListener) entry[0]).onSynchronizationChanged(this);
                }
            });
        }
    }

    public void removeListener(ChannelListener listener) {
        for (Object[] entry : data.listeners) {
            if (entry[0] == listener) data.listeners.remove(entry);
        }
    }

    public void removeAllListeners() {
        for (Object[] entry : data.listeners) {
            if (entry[1] == this) data.listeners.remove(entry);
        }
    }

    /** Tells the other members' listeners that this user types, and that it stopped 5 s later. */
    public void typing() {
        final String identity = identity();
        final Member member = data.members.get(identity);
        if (member == null) return;
        synchronized (data.typing) {
            if (data.typing.contains(identity)) return;
            data.typing.add(identity);
        }
        for (final Object[] entry : data.listeners) {
            final Channel channel = (Channel) entry[1];
            if (!identity.equals(channel.identity())) {
                ChatStore.post(() -> ((ChannelListener) entry[0]).onTypingStarted(channel, member));
            }
        }
        ChatStore.postDelayed(() -> {
            synchronized (data.typing) {
                data.typing.remove(identity);
            }
            for (Object[] entry : data.listeners) {
                Channel channel = (Channel) entry[1];
                if (!identity.equals(channel.identity())) {
                    ((ChannelListener) entry[0]).onTypingEnded(channel, member);
                }
            }
        }, TYPING_TIMEOUT);
    }

    public void setAttributes(JSONObject attributes, StatusListener listener) {
        data.attributes = attributes == null ? new JSONObject() : attributes;
        data.dateUpdated = new Date();
        ChatStore.channelUpdated(data, UpdateReason.ATTRIBUTES);
        ChatStore.success(listener);
    }

    public void destroy(StatusListener listener) {
        ChatStore.deleted(data);
        ChatStore.CHANNELS.remove(data);
        ChatStore.success(listener);
    }

    void messageAdded(final Message message) {
        for (final Object[] entry : data.listeners) {
            ChatStore.post(() -> ((ChannelListener) entry[0]).onMessageAdded(message));
        }
        ChatStore.channelUpdated(data, UpdateReason.LAST_MESSAGE);
    }

    void memberAdded(final Member member) {
        for (final Object[] entry : data.listeners) {
            ChatStore.post(() -> ((ChannelListener) entry[0]).onMemberAdded(member));
        }
        ChatStore.joined(data, member.getIdentity());
    }
}
