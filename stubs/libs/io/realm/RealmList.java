/*
 * Stand-in: io.realm.RealmList, a to-many field of a Realm model; its objects are part of the
 * Realm that holds the owner, so queries over their class find them.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public E first() {
        return get(0);
    }

    public E last() {
        return get(size() - 1);
    }
}
