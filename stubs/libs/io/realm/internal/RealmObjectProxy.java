/*
 * Stand-in: io.realm.internal.RealmObjectProxy, implemented by managed model proxies. The
 * in-memory Realm stores the model objects themselves and makes no proxies.
 */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
