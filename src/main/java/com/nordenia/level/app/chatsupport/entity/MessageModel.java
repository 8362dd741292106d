/*
 * Plain model for one row in a chat room: message ids, author, creation date both as a Date and as
 * a string, timestamp, body, channel sid, index and a raw attributes string, plus a type telling
 * message rows from header rows. It has no logic; each field is set separately, and nothing keeps
 * the string and Date forms of the creation date in step.
 */
package com.nordenia.level.app.chatsupport.entity;

import java.util.Date;

public class MessageModel {
    /**
     * Values for type; a new instance has type 0, which matches none of them, so a model whose
     * type is never set belongs to no kind.
     */
    public static final int TYPE_MESSAGE = 101;
    public static final int TYPE_HEADER = 102;
    public static final int TYPE_NEW_MESSAGE_HEADER = 103;

    private String sid;
    private String author;
    private String dateCreatedString;
    private Date timeStamp;
    private Date dateCreated;
    private String messageBody;
    private String channelSid;
    private long messageIndex;
    /**
     * Kept as one unparsed string; nothing here reads its contents.
     */
    private String attributes;
    private int type;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDateCreatedString() {
        return dateCreatedString;
    }

    public void setDateCreatedString(String dateCreatedString) {
        this.dateCreatedString = dateCreatedString;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getChannelSid() {
        return channelSid;
    }

    public void setChannelSid(String channelSid) {
        this.channelSid = channelSid;
    }

    public long getMessageIndex() {
        return messageIndex;
    }

    public void setMessageIndex(long messageIndex) {
        this.messageIndex = messageIndex;
    }

    public String getAttributes() { return attributes; }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
