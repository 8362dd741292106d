/*
 * Maps a live Twilio Message into a MessageModel by copying only its body, creation date and
 * author, leaving the other model fields at their defaults. MessageMapper and MessageItemMapper
 * delegate to it for Twilio messages, and reverse always returns null.
 */
package com.nordenia.level.app.chatsupport.mapper;

import android.support.annotation.NonNull;

import com.nordenia.level.app.chatsupport.entity.MessageModel;
import com.nordenia.level.app.chatsupport.mapper.base.MapperBase;
import com.twilio.chat.Message;

public class MessageTwilioMapper extends MapperBase<Message, MessageModel> {


    @Override
    public MessageModel map(@NonNull Message from) {
        MessageModel messageModel = new MessageModel();
        messageModel.setMessageBody(from.getMessageBody());
        messageModel.setDateCreated(from.getDateCreatedAsDate());
        messageModel.setAuthor(from.getAuthor());

        return messageModel;
    }

    @Override
    public Message reverse(MessageModel to) {
        return null;
    }
}
