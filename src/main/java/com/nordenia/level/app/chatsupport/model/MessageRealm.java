/*
 * Realm entity copying one chat Message at construction, keyed by the message sid; its fields can
 * only be read afterwards, as there are no setters.
 */
package com.nordenia.level.app.chatsupport.model;

import com.twilio.chat.Message;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Local copy of one chat message, keyed by the message sid.
 */
public class MessageRealm extends RealmObject {

    /**
     * Saving a second copy with the same sid conflicts with the stored one unless written with an
     * update call.
     */
    @PrimaryKey
    private String sid;
    private String attributes;
    private String author;
    private String channelSid;
    private Date dateCreated;
    private String dateCreatedString;
    private String messageBody;
    private long messageIndex;
    private Date timeStamp;
    private int type;

    public MessageRealm() {
    }

    public MessageRealm(Message message) {
        this.sid = message.getSid();
        // A null attributes object stays null; otherwise its string form is stored.
        this.attributes = message.getAttributes() == null ? null : message.getAttributes().toString();
        this.author = message.getAuthor();
        this.channelSid = message.getChannelSid();
        this.dateCreated = message.getDateCreatedAsDate();
        // The creation time is kept both as the SDK's Date and as its original string.
        this.dateCreatedString = message.getDateCreated();
        this.messageBody = message.getMessageBody();
        this.messageIndex = message.getMessageIndex();
        // The time of copying, not of sending, so it changes each time a message is copied again.
        this.timeStamp = new Date();
    }

    public String getSid() {
        return sid;
    }

    public String getAttributes() {
        return attributes;
    }

    public String getAuthor() {
        return author;
    }

    public String getChannelSid() {
        return channelSid;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public String getDateCreatedString() {
        return dateCreatedString;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public long getMessageIndex() {
        return messageIndex;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public int getType() {
        return type;
    }
}
