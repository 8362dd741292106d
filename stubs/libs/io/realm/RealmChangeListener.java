/*
 * Stand-in: io.realm.RealmChangeListener, called after each committed write.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
