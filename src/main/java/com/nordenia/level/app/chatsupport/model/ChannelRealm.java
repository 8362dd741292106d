/*
 * Realm entity caching a chat channel: its names, creator, status, attributes, broadcast flags,
 * dates and unconsumed message count, plus lists of MemberRealm and MessageRealm. Rows are keyed
 * by sid, so one stored channel exists per sid, and both lists start empty so a new channel has
 * non-null lists until a setter replaces them.
 */
package com.nordenia.level.app.chatsupport.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Local copy of a chat channel with its members and messages, keyed by the channel sid.
 */
public class ChannelRealm extends RealmObject {

    /**
     * As the primary key, a second channel with the same sid cannot be inserted plainly;
     * copyToRealmOrUpdate replaces the existing row instead.
     */
    @PrimaryKey
    private String sid;
    private String createdBy;
    private int channelStatus;
    private String friendlyName;
    private String uniqueName;
    private String attributes;
    private boolean isBroadCast;
    private boolean isOwnerBroadcast;
    private Date dateUpdated;
    private Date lastMessageDate;
    private long unconsumedMessagesCount;
    private RealmList<MemberRealm> members = new RealmList<>();
    private RealmList<MessageRealm> messages = new RealmList<>();

    /**
     * Realm needs this public no-argument constructor to build managed instances.
     */
    public ChannelRealm() {
    }

    public String getSid() {
        return sid;
    }

    /**
     * On a managed channel Realm's generated proxy overrides these accessors, so setters write to
     * the database and must run inside a write transaction.
     */
    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public int getChannelStatus() {
        return channelStatus;
    }

    public void setChannelStatus(int channelStatus) {
        this.channelStatus = channelStatus;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getAttributes() {
        return attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    public boolean isBroadCast() {
        return isBroadCast;
    }

    public void setBroadCast(boolean broadCast) {
        isBroadCast = broadCast;
    }

    public boolean isOwnerBroadcast() {
        return isOwnerBroadcast;
    }

    public void setOwnerBroadcast(boolean ownerBroadcast) {
        isOwnerBroadcast = ownerBroadcast;
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public Date getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(Date lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public long getUnconsumedMessagesCount() {
        return unconsumedMessagesCount;
    }

    public void setUnconsumedMessagesCount(long unconsumedMessagesCount) {
        this.unconsumedMessagesCount = unconsumedMessagesCount;
    }

    /**
     * On a managed channel this is a live list: reads reflect the database and changes need a
     * write transaction.
     */
    public RealmList<MemberRealm> getMembers() {
        return members;
    }

    /**
     * Replaces the whole member list rather than merging with the current one.
     */
    public void setMembers(RealmList<MemberRealm> members) {
        this.members = members;
    }

    public RealmList<MessageRealm> getMessages() {
        return messages;
    }

    public void setMessages(RealmList<MessageRealm> messages) {
        this.messages = messages;
    }
}
