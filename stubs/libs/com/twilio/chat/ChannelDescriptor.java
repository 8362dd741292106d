/*
 * Stand-in: com.twilio.chat.ChannelDescriptor, a snapshot of a listed channel.
 */
package com.twilio.chat;

public class ChannelDescriptor {

    private final ChatClient client;
    private final ChatStore.ChannelData data;

    ChannelDescriptor(ChatClient client, ChatStore.ChannelData data) {
        this.client = client;
        this.data = data;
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

    public void getChannel(CallbackListener<Channel> listener) {
        ChatStore.success(listener, client.channel(data));
    }
}
