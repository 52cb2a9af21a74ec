/*
 * Stand-in for the database library's entry point: the library itself cannot be had here (its
 * Android build needs native code that cannot load on the JVM); this holds only the members the
 * app calls, over one in-memory store for the whole process.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * In-memory store: class -> objects in insertion order. All writes hold one global reentrant lock;
 * beginTransaction() takes it and commitTransaction() releases it. A thread holding the lock reads
 * the working rows; other threads read the last committed copy, so they never see half a
 * transaction and are never blocked by one. The version goes up on every change, which is how
 * RealmResults know to re-run their query.
 */
public class Realm {

    /** Work done by executeTransaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final ReentrantLock LOCK = new ReentrantLock();
    private static final Map<Class<?>, List<RealmObject>> rows = new HashMap<>();
    private static long version;
    private static volatile Snapshot committed = new Snapshot(0, new HashMap<>());
    private static final Realm DEFAULT = new Realm();
    /** Instances this thread has opened and not closed yet. */
    private static final ThreadLocal<int[]> OPEN = ThreadLocal.withInitial(() -> new int[1]);

    private static final class Snapshot {
        final long version;
        final Map<Class<?>, List<RealmObject>> rows;

        Snapshot(long version, Map<Class<?>, List<RealmObject>> rows) {
            this.version = version;
            this.rows = rows;
        }
    }

    private Realm() {
    }

    public static Realm getDefaultInstance() {
        OPEN.get()[0]++;
        // Every thread gets this one object, unlike Realm, which gives each thread its own
        // instance.
        return DEFAULT;
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return RealmConfiguration.DEFAULT;
    }

    /** How many instances the calling thread has open. */
    public static int getLocalInstanceCount(RealmConfiguration configuration) {
        return OPEN.get()[0];
    }

    /** Gives back one instance that this thread opened; the store itself stays. */
    public void close() {
        int[] open = OPEN.get();
        if (open[0] > 0) {
            open[0]--;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * Builds an object with its public no-arg constructor, sets its @PrimaryKey field to the key
     * and stores it. Throws RealmPrimaryKeyConstraintException when that key is already stored.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKey) {
        Field keyField = primaryKeyField(clazz);
        // This works outside a transaction too, unlike Realm, which throws IllegalStateException
        // when no write transaction is open.
        LOCK.lock();
        try {
            E obj = clazz.getConstructor().newInstance();
            keyField.set(obj, primaryKey);
            Object key = keyField.get(obj);
            List<RealmObject> list = rows.computeIfAbsent(clazz, c -> new ArrayList<>());
            for (RealmObject other : list) {
                if (key.equals(keyField.get(other))) {
                    throw new RealmPrimaryKeyConstraintException(
                            "Primary key value already exists: " + key + " (" + clazz.getSimpleName() + ")");
                }
            }
            list.add(obj);
            version++;
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        } finally {
            unlockAndPublish();
        }
    }

    /** Removes every stored object of this class. */
    public void delete(Class<? extends RealmObject> clazz) {
        // This needs no open transaction here, unlike Realm, which throws IllegalStateException.
        LOCK.lock();
        try {
            rows.remove(clazz);
            version++;
        } finally {
            unlockAndPublish();
        }
    }

    public void deleteAll() {
        LOCK.lock();
        try {
            rows.clear();
            version++;
        } finally {
            unlockAndPublish();
        }
    }

    public void beginTransaction() {
        // The lock is reentrant, so a nested begin just holds it again, unlike Realm, which throws
        // IllegalStateException.
        LOCK.lock();
    }

    public void commitTransaction() {
        if (!LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Not in a transaction");
        }
        version++;
        unlockAndPublish();
    }

    public boolean isInTransaction() {
        return LOCK.isHeldByCurrentThread();
    }

    /** Puts the stored rows back to the last committed state and ends the transaction. */
    public void cancelTransaction() {
        if (!LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Not in a transaction");
        }
        rows.clear();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : committed.rows.entrySet()) {
            rows.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        version++;
        unlockAndPublish();
    }

    /**
     * Runs the transaction on the calling thread between begin and commit. If it throws, the
     * transaction is cancelled and the error rethrown.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    static void remove(RealmObject obj) {
        LOCK.lock();
        try {
            List<RealmObject> list = rows.get(obj.getClass());
            int index = -1;
            for (int i = 0; list != null && i < list.size() && index < 0; i++) {
                if (list.get(i) == obj) {
                    index = i;
                }
            }
            if (index < 0) {
                throw new IllegalStateException("Object is not stored (deleted or never created)");
            }
            list.remove(index);
            version++;
        } finally {
            unlockAndPublish();
        }
    }

    /** Version this thread currently sees. */
    static long currentVersion() {
        return LOCK.isHeldByCurrentThread() ? version : committed.version;
    }

    /** Copies the rows of a class this thread sees into out and returns their version. */
    static long rowsOf(Class<?> clazz, List<RealmObject> out) {
        if (LOCK.isHeldByCurrentThread()) {
            out.addAll(rows.getOrDefault(clazz, Collections.emptyList()));
            return version;
        }
        Snapshot snapshot = committed;
        out.addAll(snapshot.rows.getOrDefault(clazz, Collections.emptyList()));
        return snapshot.version;
    }

    /** Releases one hold of the lock; the outermost release publishes the working rows. */
    private static void unlockAndPublish() {
        if (LOCK.getHoldCount() == 1) {
            Map<Class<?>, List<RealmObject>> copy = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : rows.entrySet()) {
                copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
            }
            committed = new Snapshot(version, copy);
        }
        LOCK.unlock();
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no @PrimaryKey field");
    }
}
