/*
 * Realm entity holding a chat user's identity, sid, first name, last name and level, copied from
 * an AttributePojo and keyed by identity; toString turns the five values back into JSON text.
 */
package com.nordenia.level.app.chatsupport.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nordenia.level.app.chatsupport.entity.AttributePojo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Local copy of a chat user's attributes, keyed by identity (the member id).
 */
public class UserAttributeRealm extends RealmObject {

    @PrimaryKey
    private String identity;
    private String sid;
    private String firstName;
    private String lastName;
    private String level;

    public UserAttributeRealm() {
    }

    /**
     * Field-by-field copy; the pojo must not be null.
     */
    public UserAttributeRealm(AttributePojo attributePojo) {
        this.identity = attributePojo.getIdentity();
        this.sid = attributePojo.getSid();
        this.firstName = attributePojo.getFirstName();
        this.lastName = attributePojo.getLastName();
        this.level = attributePojo.getLevel();
    }

    public String getIdentity() {
        return identity;
    }

    public String getSid() {
        return sid;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLevel() {
        return level;
    }

    /** The attributes as JSON, e.g. {"identity":"1001","firstName":"Ann",...}. */
    @Override
    public String toString() {
        // Built by hand and written with a default Gson, which leaves out properties whose value
        // is null, so a null lastName gives no lastName key at all.
        JsonObject json = new JsonObject();
        json.addProperty("identity", getIdentity());
        json.addProperty("sid", getSid());
        json.addProperty("firstName", getFirstName());
        json.addProperty("lastName", getLastName());
        json.addProperty("level", getLevel());
        return new Gson().toJson(json);
    }
}
