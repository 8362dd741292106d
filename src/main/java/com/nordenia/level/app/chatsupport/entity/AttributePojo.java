/*
 * Realm-stored record of five strings: sid, first and last name, level and identity. Each public
 * getter and setter goes through the matching realmGet$/realmSet$ method, so a Realm proxy
 * subclass that overrides those can serve the values from the database, while on a plain instance
 * they just read and write the fields.
 */
package com.nordenia.level.app.chatsupport.entity;

import io.realm.RealmObject;
import io.realm.com_nordenia_level_app_chatsupport_entity_AttributePojoRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class AttributePojo extends RealmObject
        implements com_nordenia_level_app_chatsupport_entity_AttributePojoRealmProxyInterface {

    private String sid;
    private String firstName;
    private String lastName;
    private String level;
    private String identity;

    /**
     * Realm requires a public no-argument constructor; on a plain unmanaged instance it does
     * nothing, and only a proxy subclass runs the context injection.
     */
    public AttributePojo() {
        // Realm proxies need their object context injected on creation
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Calls realmGet$sid() instead of reading the field so a managed proxy's override is used;
     * every accessor below follows the same rule.
     */
    public String getSid() {
        return realmGet$sid();
    }

    public void setSid(String sid) {
        realmSet$sid(sid);
    }

    public String getFirstName() {
        return realmGet$firstName();
    }

    public void setFirstName(String firstName) {
        realmSet$firstName(firstName);
    }

    public String getLastName() {
        return realmGet$lastName();
    }

    public void setLastName(String lastName) {
        realmSet$lastName(lastName);
    }

    public String getLevel() {
        return realmGet$level();
    }

    public void setLevel(String level) {
        realmSet$level(level);
    }

    public String getIdentity() {
        return realmGet$identity();
    }

    public void setIdentity(String identity) {
        realmSet$identity(identity);
    }

    /**
     * These realmGet$/realmSet$ methods are the plain-field side of the proxy interface; proxies
     * override them, so logic placed here does not run for managed objects.
     */
    @Override
    public String realmGet$firstName() {
        return firstName;
    }

    @Override
    public String realmGet$identity() {
        return identity;
    }

    @Override
    public String realmGet$lastName() {
        return lastName;
    }

    @Override
    public String realmGet$level() {
        return level;
    }

    @Override
    public String realmGet$sid() {
        return sid;
    }

    @Override
    public void realmSet$firstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public void realmSet$identity(String identity) {
        this.identity = identity;
    }

    @Override
    public void realmSet$lastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public void realmSet$level(String level) {
        this.level = level;
    }

    @Override
    public void realmSet$sid(String sid) {
        this.sid = sid;
    }
}
