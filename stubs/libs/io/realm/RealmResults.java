/*
 * Stand-in: io.realm.RealmResults, the rows a query found.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends ArrayList<E> {

    RealmResults(List<E> rows) {
        super(rows);
    }

    /** Deletes every row of these results from the Realm. */
    public boolean deleteAllFromRealm() {
        if (isEmpty()) {
            return false;
        }
        Realm.deleteRows(this);
        clear();
        return true;
    }
}
