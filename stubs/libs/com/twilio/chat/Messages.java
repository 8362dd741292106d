/*
 * Stand-in: com.twilio.chat.Messages, the messages of one channel as its user sees them.
 */
package com.twilio.chat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Messages {

    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    /** The last count messages, oldest first. */
    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        List<Message> all;
        synchronized (channel.data) {
            all = new ArrayList<>(channel.data.messages);
        }
        ChatStore.success(listener, new ArrayList<>(all.subList(Math.max(0, all.size() - count), all.size())));
    }

    public void sendMessage(Message.Options options, CallbackListener<Message> listener) {
        Message message;
        synchronized (channel.data) {
            if (!channel.data.members.containsKey(channel.identity())) {
                ChatStore.error(listener, 50400, "User not member of channel");
                return;
            }
            List<Message> messages = channel.data.messages;
            // The index is the last stored message's index plus one, or 0 in an empty channel, and
            // is worked out on the device; with the real SDK the chat service assigns each
            // message's index.
            long index = messages.isEmpty() ? 0 : messages.get(messages.size() - 1).getMessageIndex() + 1;
            message = new Message(channel.getSid(), index, channel.identity(), options);
            messages.add(message);
            channel.data.lastMessageDate = message.getDateCreatedAsDate();
            channel.data.dateUpdated = new Date();
        }
        ChatStore.success(listener, message);
        channel.messageAdded(message);
    }

    public Long getLastConsumedMessageIndex() {
        Member me = channel.data.members.get(channel.identity());
        return me == null ? null : me.getLastConsumedMessageIndex();
    }

    public void setLastConsumedMessageIndexWithResult(long index, CallbackListener<Long> listener) {
        Member me = channel.data.members.get(channel.identity());
        if (me == null) {
            ChatStore.error(listener, 50400, "User not member of channel");
            return;
        }
        me.setLastConsumedMessageIndex(index);
        ChatStore.success(listener, unconsumed());
    }

    public void setAllMessagesConsumedWithResult(CallbackListener<Long> listener) {
        Member me = channel.data.members.get(channel.identity());
        if (me == null) {
            ChatStore.error(listener, 50400, "User not member of channel");
            return;
        }
        synchronized (channel.data) {
            List<Message> messages = channel.data.messages;
            if (!messages.isEmpty()) {
                me.setLastConsumedMessageIndex(messages.get(messages.size() - 1).getMessageIndex());
            }
        }
        ChatStore.success(listener, unconsumed());
    }

    /** Messages after the user's last consumed one (all of them when it has read none). */
    long unconsumed() {
        Long last = getLastConsumedMessageIndex();
        long count = 0;
        synchronized (channel.data) {
            for (Message message : channel.data.messages) {
                if (last == null || message.getMessageIndex() > last) count++;
            }
        }
        return count;
    }
}
