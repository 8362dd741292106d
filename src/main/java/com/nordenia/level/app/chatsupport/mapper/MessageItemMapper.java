/*
 * Builds MessageModel objects from REST message items, taking only text, sent date and user id.
 * Live Twilio messages go through the injected MessageTwilioMapper, so both sources share one
 * model type. reverse always returns null.
 */
package com.nordenia.level.app.chatsupport.mapper;

import android.support.annotation.NonNull;

import com.nordenia.level.app.chatsupport.entity.MessageModel;
import com.nordenia.level.app.chatsupport.mapper.base.MapperBase;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.twilio.chat.Message;
import com.twilio.twiliochat.models.services.MessageItem;

public class MessageItemMapper extends MapperBase<MessageItem, MessageModel> {


    private MessageTwilioMapper messageTwilioMapper;

    public MessageItemMapper(MessageTwilioMapper messageTwilioMapper) {
        this.messageTwilioMapper = messageTwilioMapper;
    }

    @Override
    public MessageModel map(@NonNull MessageItem from) {

        MessageModel messageModel = new MessageModel();
        messageModel.setMessageBody(from.getText());
        // The sent date arrives as a string and is turned into a date by the shared Utils helper
        // before it is stored.
        messageModel.setDateCreated(Utils.convertStringToDate(from.getSentDate()));
        messageModel.setAuthor(from.getUserId());
        return messageModel;
    }

    /**
     * The overload hands Twilio messages to MessageTwilioMapper, so they get exactly that mapper's
     * fields.
     */
    @NonNull
    public MessageModel map(@NonNull Message from) {
        return messageTwilioMapper.map(from);
    }

    @Override
    public MessageItem reverse(MessageModel to) {
        return null;
    }
}
