/*
 * No-op base for the chat SDK's ChannelListener: each callback has an empty body, so a subclass
 * overrides only the message, member, typing or synchronization events it handles and inherits
 * silence for the rest.
 */
package com.nordenia.level.app.chatsupport;

import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.Member;
import com.twilio.chat.Message;

/**
 * ChannelListener that ignores every event; subclasses override only the ones they need.
 */
public class ChannelLevelListener implements ChannelListener {

    @Override
    public void onMessageAdded(Message message) {
    }

    @Override
    public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {
    }

    @Override
    public void onMessageDeleted(Message message) {
    }

    @Override
    public void onMemberAdded(Member member) {
    }

    @Override
    public void onMemberUpdated(Member member, Member.UpdateReason updateReason) {
    }

    @Override
    public void onMemberDeleted(Member member) {
    }

    @Override
    public void onTypingStarted(Channel channel, Member member) {
    }

    @Override
    public void onTypingEnded(Channel channel, Member member) {
    }

    /**
     * Also empty, so synchronization state changes go unnoticed unless overridden.
     */
    @Override
    public void onSynchronizationChanged(Channel channel) {
    }
}
