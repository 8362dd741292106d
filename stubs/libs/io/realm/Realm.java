/*
 * Stand-in: io.realm.Realm (its native core does not run on the JVM). One in-memory database per
 * process: rows written in a transaction stay and read back; objects held in a RealmList of a
 * stored row are found by queries over their class; change listeners hear every commit.
 * Asynchronous transactions run on the calling thread; their callbacks and the change
 * notifications are posted to that thread's looper (the main looper when it has none).
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike Realm, writes need no open transaction, nothing outlives the process, and a transaction
 * that throws keeps whatever it changed before the throw, where Realm cancels it.
 */
public class Realm implements Closeable {

    private static final Object LOCK = new Object();
    private static final Map<Class<?>, List<Object>> TABLES = new LinkedHashMap<>();
    private static final List<Realm> OBSERVED = new CopyOnWriteArrayList<>();
    private static boolean initialized;

    private final List<RealmChangeListener<Realm>> listeners = new CopyOnWriteArrayList<>();

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private Realm() {
    }

    /** Starts the process's database, empty: it lives in memory only. */
    public static void init(Context context) {
        // Each call empties the tables, while Realm.init leaves stored data in place.
        synchronized (LOCK) {
            TABLES.clear();
        }
        OBSERVED.clear();
        initialized = true;
    }

    public static Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // A new instance on every call, where Realm hands back the thread's cached instance, so
        // listeners added through one call's instance are not held by another's.
        return new Realm();
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(rows(clazz));
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (LOCK) {
            transaction.execute(this);
        }
        notifyChange();
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        executeTransactionAsync(transaction, null, onError);
    }

    public void executeTransactionAsync(Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        try {
            synchronized (LOCK) {
                // The transaction runs right here on the calling thread, while Realm runs it on a
                // background thread and returns before it ends.
                transaction.execute(this);
            }
        } catch (final RuntimeException e) {
            if (onError != null) {
                handler.post(() -> onError.onError(e));
            }
            return;
        }
        notifyChange();
        if (onSuccess != null) {
            handler.post(onSuccess::onSuccess);
        }
    }

    public void insert(Object object) {
        store(object, false);
    }

    public void insert(Collection<?> objects) {
        for (Object object : objects) {
            store(object, false);
        }
    }

    public void insertOrUpdate(Object object) {
        store(object, true);
    }

    public void insertOrUpdate(Collection<?> objects) {
        for (Object object : objects) {
            store(object, true);
        }
    }

    /** The rows are kept as they are, so the object itself is handed back. */
    public <E> E copyFromRealm(E object) {
        // Realm hands back a detached copy, but here later changes to the result change the stored
        // row too.
        return object;
    }

    public <E> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copy = new ArrayList<>();
        for (E object : objects) {
            copy.add(object);
        }
        return copy;
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        listeners.add(listener);
        if (!OBSERVED.contains(this)) {
            OBSERVED.add(this);
        }
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            OBSERVED.remove(this);
        }
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        OBSERVED.remove(this);
    }

    /**
     * Does nothing, so the instance stays usable, while Realm throws on any use of a closed
     * instance.
     */
    @Override
    public void close() {
    }

    private static void store(Object object, boolean update) {
        synchronized (LOCK) {
            List<Object> table = TABLES.get(object.getClass());
            if (table == null) {
                table = new ArrayList<>();
                TABLES.put(object.getClass(), table);
            }
            Field key = primaryKey(object.getClass());
            if (key != null) {
                Object id = value(object, key);
                for (int i = 0; i < table.size(); i++) {
                    Object row = table.get(i);
                    if (row == object || (id != null && id.equals(value(row, key)))) {
                        if (!update && row != object) {
                            throw new IllegalArgumentException("Primary key value already exists: " + id);
                        }
                        table.set(i, object);
                        return;
                    }
                }
            } else if (table.contains(object)) {
                return;
            }
            table.add(object);
        }
    }

    static void deleteRows(Collection<?> rows) {
        synchronized (LOCK) {
            for (List<Object> table : TABLES.values()) {
                for (Object row : rows) {
                    table.remove(row);
                }
            }
        }
    }

    /** The stored rows of clazz plus the objects of clazz that stored rows hold. */
    private static List<Object> rows(Class<?> clazz) {
        synchronized (LOCK) {
            Map<Object, Boolean> seen = new IdentityHashMap<>();
            List<Object> found = new ArrayList<>();
            for (List<Object> table : TABLES.values()) {
                for (Object row : table) {
                    collect(row, clazz, seen, found);
                }
            }
            return found;
        }
    }

    private static void collect(Object object, Class<?> clazz, Map<Object, Boolean> seen, List<Object> found) {
        if (object == null || seen.put(object, Boolean.TRUE) != null) {
            return;
        }
        if (clazz.isInstance(object)) {
            found.add(object);
        }
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (RealmList.class.isAssignableFrom(field.getType())) {
                    Object list = value(object, field);
                    if (list != null) {
                        for (Object item : (RealmList<?>) list) {
                            collect(item, clazz, seen, found);
                        }
                    }
                } else if (RealmModel.class.isAssignableFrom(field.getType())) {
                    collect(value(object, field), clazz, seen, found);
                }
            }
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    return field;
                }
            }
        }
        return null;
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Object value(Object object, Field field) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void notifyChange() {
        Handler main = new Handler(Looper.getMainLooper());
        for (final Realm realm : OBSERVED) {
            for (final RealmChangeListener<Realm> listener : realm.listeners) {
                main.post(() -> {
                    if (realm.listeners.contains(listener)) {
                        listener.onChange(realm);
                    }
                });
            }
        }
    }
}
