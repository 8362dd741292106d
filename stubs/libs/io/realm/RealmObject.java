/*
 * Stand-in: io.realm.RealmObject, the base of the app's Realm model classes (in-memory Realm).
 */
package io.realm;

public abstract class RealmObject implements RealmModel {
}
