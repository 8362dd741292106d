/*
 * Realm entity for a channel member, with no primary key. The Member constructor copies only sid
 * and identity; attributes stay null until setAttributes fills them, and the no-argument
 * constructor serves Realm.
 */
package com.nordenia.level.app.chatsupport.model;

import com.twilio.chat.Member;

import io.realm.RealmObject;

/**
 * Local copy of one channel member; attributes holds the member's user attributes as JSON.
 */
public class MemberRealm extends RealmObject {

    private String sid;
    private String identity;
    private String attributes;

    public MemberRealm() {
    }

    public MemberRealm(Member member) {
        this.sid = member.getSid();
        this.identity = member.getIdentity();
    }

    public String getSid() {
        return sid;
    }

    public String getIdentity() {
        return identity;
    }

    public String getAttributes() {
        return attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }
}
