/*
 * Stand-in: io.realm.Sort, the order of a Realm query's sort.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
