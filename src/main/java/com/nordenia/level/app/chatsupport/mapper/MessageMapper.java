/*
 * Rebuilds MessageModel objects from stored MessageRealm records, and hands live Twilio messages
 * to the injected MessageTwilioMapper. reverse always returns null, so this mapper only reads from
 * storage.
 */
package com.nordenia.level.app.chatsupport.mapper;

import android.support.annotation.NonNull;

import com.nordenia.level.app.chatsupport.entity.MessageModel;
import com.nordenia.level.app.chatsupport.mapper.base.MapperBase;
import com.nordenia.level.app.chatsupport.model.MessageRealm;
import com.twilio.chat.Message;

public class MessageMapper extends MapperBase<MessageRealm, MessageModel> {

    private MessageTwilioMapper messageTwilioMapper;

    public MessageMapper(MessageTwilioMapper messageTwilioMapper) {
        this.messageTwilioMapper = messageTwilioMapper;
    }

    /**
     * Copies every stored field, including sid, channel sid, index, timestamp, type, attributes
     * and both date forms, unlike the Twilio mapping, which fills only body, date and author.
     */
    @Override
    public MessageModel map(@NonNull MessageRealm from) {

        MessageModel messageModel = new MessageModel();
        messageModel.setAttributes(from.getAttributes());
        messageModel.setAuthor(from.getAuthor());
        messageModel.setChannelSid(from.getChannelSid());
        messageModel.setDateCreated(from.getDateCreated());
        messageModel.setDateCreatedString(from.getDateCreatedString());
        messageModel.setMessageBody(from.getMessageBody());
        messageModel.setMessageIndex(from.getMessageIndex());
        messageModel.setSid(from.getSid());
        messageModel.setTimeStamp(from.getTimeStamp());
        messageModel.setType(from.getType());
        return messageModel;
    }

    /**
     * Models from this overload lack the sid, channel, index and type fields that the
     * stored-record path fills.
     */
    @NonNull
    public MessageModel map(@NonNull Message from) {
        return messageTwilioMapper.map(from);
    }

    @Override
    public MessageRealm reverse(MessageModel to) {
        return null;
    }
}
