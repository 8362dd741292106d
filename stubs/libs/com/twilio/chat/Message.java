/*
 * Stand-in: com.twilio.chat.Message, one message of a channel.
 */
package com.twilio.chat;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Message {

    public enum UpdateReason {
        BODY, ATTRIBUTES
    }

    public static class Options {
        String body;
        JSONObject attributes = new JSONObject();

        public Options withBody(String body) {
            this.body = body;
            return this;
        }

        public Options withAttributes(JSONObject attributes) {
            this.attributes = attributes;
            return this;
        }
    }

    /**
     * The sid and creation date are made on the device when this object is built, while the real
     * SDK reports the ones the chat service gave the message.
     */
    private final String sid = ChatStore.newSid("IM");
    private final String channelSid;
    private final long messageIndex;
    private final String author;
    private final String messageBody;
    private final JSONObject attributes;
    private final Date dateCreated = new Date();

    Message(String channelSid, long messageIndex, String author, Options options) {
        this.channelSid = channelSid;
        this.messageIndex = messageIndex;
        this.author = author;
        this.messageBody = options.body;
        this.attributes = options.attributes;
    }

    public static Options options() {
        return new Options();
    }

    public String getSid() {
        return sid;
    }

    public String getChannelSid() {
        return channelSid;
    }

    public long getMessageIndex() {
        return messageIndex;
    }

    public String getAuthor() {
        return author;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public Date getDateCreatedAsDate() {
        return dateCreated;
    }

    /** ISO 8601 in UTC, e.g. 2018-05-04T10:20:30.000Z. */
    public String getDateCreated() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(dateCreated);
    }
}
