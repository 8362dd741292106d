/*
 * Stand-in: com.twilio.chat.Channels, the channels one client can list, open and create.
 */
package com.twilio.chat;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Channels {

    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    public void getPublicChannelsList(CallbackListener<Paginator<ChannelDescriptor>> listener) {
        List<ChannelDescriptor> list = new ArrayList<>();
        for (ChatStore.ChannelData data : ChatStore.CHANNELS) {
            if (data.type == Channel.ChannelType.PUBLIC) {
                list.add(new ChannelDescriptor(client, data));
            }
        }
        ChatStore.success(listener, new Paginator<>(list));
    }

    /** The channels the user is a member of. */
    public List<Channel> getSubscribedChannels() {
        List<Channel> list = new ArrayList<>();
        for (ChatStore.ChannelData data : ChatStore.CHANNELS) {
            if (data.members.containsKey(client.getMyIdentity())) {
                list.add(client.channel(data));
            }
        }
        return list;
    }

    public void getChannel(String sidOrUniqueName, CallbackListener<Channel> listener) {
        ChatStore.ChannelData data = sidOrUniqueName == null ? null : ChatStore.find(sidOrUniqueName);
        if (data == null) {
            ChatStore.error(listener, 50300, "Channel not found");
        } else {
            ChatStore.success(listener, client.channel(data));
        }
    }

    public ChannelBuilder channelBuilder() {
        return new ChannelBuilder();
    }

    public class ChannelBuilder {
        private String friendlyName;
        private String uniqueName;
        private Channel.ChannelType type = Channel.ChannelType.PUBLIC;
        private JSONObject attributes = new JSONObject();

        public ChannelBuilder withFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public ChannelBuilder withUniqueName(String uniqueName) {
            this.uniqueName = uniqueName;
            return this;
        }

        public ChannelBuilder withType(Channel.ChannelType type) {
            this.type = type;
            return this;
        }

        public ChannelBuilder withAttributes(JSONObject attributes) {
            this.attributes = attributes;
            return this;
        }

        /** The creator is not made a member; a unique name already taken is refused. */
        public void build(CallbackListener<Channel> listener) {
            ChatStore.ChannelData data;
            synchronized (ChatStore.CHANNELS) {
                if (uniqueName != null && ChatStore.find(uniqueName) != null) {
                    ChatStore.error(listener, 50307, "Channel with provided unique name already exists");
                    return;
                }
                data = new ChatStore.ChannelData();
                data.uniqueName = uniqueName;
                data.friendlyName = friendlyName;
                data.createdBy = client.getMyIdentity();
                data.type = type;
                data.attributes = attributes == null ? new JSONObject() : attributes;
                // The new channel exists only in this process's ChatStore, so only chat clients in
                // the same process can see it, unlike the Twilio service, which shares a created
                // channel with every connected client.
                ChatStore.CHANNELS.add(data);
            }
            final Channel channel = client.channel(data);
            if (client.listener() != null) {
                final ChatClientListener clientListener = client.listener();
                ChatStore.post(() -> clientListener.onChannelAdded(channel));
            }
            ChatStore.success(listener, channel);
        }
    }
}
