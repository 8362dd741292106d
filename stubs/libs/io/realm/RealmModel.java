/*
 * Stand-in: io.realm.RealmModel, the marker of objects the in-memory Realm stores.
 */
package io.realm;

public interface RealmModel {
}
