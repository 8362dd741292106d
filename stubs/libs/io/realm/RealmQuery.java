/*
 * Stand-in: io.realm.RealmQuery over the in-memory Realm's rows. Conditions joined by or() form
 * alternatives; the others must all hold.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows are gathered when where() is called, so objects stored between that and findAll() or
 * findFirst() are missed, unlike Realm, which queries at find time.
 */
public class RealmQuery<E> {

    private final List<Object> rows;
    private final List<List<Object[]>> alternatives = new ArrayList<>();
    private String sortField;
    private Sort sortOrder;

    RealmQuery(List<Object> rows) {
        this.rows = rows;
        alternatives.add(new ArrayList<Object[]>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> or() {
        alternatives.add(new ArrayList<Object[]>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort order) {
        sortField = fieldName;
        sortOrder = order;
        return this;
    }

    @SuppressWarnings("unchecked")
    public E findFirst() {
        List<Object> found = find();
        return found.isEmpty() ? null : (E) found.get(0);
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        return new RealmResults<>((List<E>) (List<?>) find());
    }

    private RealmQuery<E> condition(String fieldName, Object value) {
        alternatives.get(alternatives.size() - 1).add(new Object[]{fieldName, value});
        return this;
    }

    private List<Object> find() {
        List<Object> found = new ArrayList<>();
        for (Object row : rows) {
            for (List<Object[]> conditions : alternatives) {
                if (matches(row, conditions)) {
                    found.add(row);
                    break;
                }
            }
        }
        if (sortField != null) {
            Collections.sort(found, (a, b) -> {
                int c = compare(Realm.value(a, Realm.field(a.getClass(), sortField)),
                        Realm.value(b, Realm.field(b.getClass(), sortField)));
                return sortOrder == Sort.DESCENDING ? -c : c;
            });
        }
        return found;
    }

    private static boolean matches(Object row, List<Object[]> conditions) {
        for (Object[] condition : conditions) {
            // A dotted link path is taken as one field name and throws, whereas Realm follows the
            // link.
            Object actual = Realm.value(row, Realm.field(row.getClass(), (String) condition[0]));
            if (actual == null ? condition[1] != null : !actual.equals(condition[1])) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }
}
