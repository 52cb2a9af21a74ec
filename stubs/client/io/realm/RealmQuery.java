/*
 * Stand-in for the database library's query builder: the library itself cannot be had here; this
 * holds only the members the app calls.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Conditions on public fields, read by reflection. Conditions are ANDed; or() starts a new group,
 * so a.b.or().c.d means (a AND b) OR (c AND d).
 */
public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private final List<List<Condition>> groups = new ArrayList<>();

    private static final class Condition {
        final Field field;
        final Object value;
        final boolean equal;

        Condition(Field field, Object value, boolean equal) {
            this.field = field;
            this.value = value;
            this.equal = equal;
        }

        boolean matches(Object obj) {
            // A value of the wrong type simply never matches in this stub, while the real library
            // rejects such a type mismatch with IllegalArgumentException.
            return Objects.equals(read(field, obj), value) == equal;
        }
    }

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        groups.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String field, int value) {
        return add(field, value, true);
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(field, value, true);
    }

    public RealmQuery<E> equalTo(String field, boolean value) {
        return add(field, value, true);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(field, value, true);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, value, true);
    }

    public RealmQuery<E> notEqualTo(String field, int value) {
        return add(field, value, false);
    }

    public RealmQuery<E> notEqualTo(String field, Integer value) {
        return add(field, value, false);
    }

    public RealmQuery<E> notEqualTo(String field, boolean value) {
        return add(field, value, false);
    }

    public RealmQuery<E> notEqualTo(String field, Boolean value) {
        return add(field, value, false);
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return add(field, value, false);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    /** First match in insertion order, or null. */
    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(copy(), null, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String field, Sort sortOrder) {
        return new RealmResults<>(copy(), field, sortOrder);
    }

    Class<E> getModelClass() {
        return clazz;
    }

    /** Matching stored objects in insertion order, plus the store version they come from. */
    long run(List<E> out) {
        List<RealmObject> all = new ArrayList<>();
        long version = Realm.rowsOf(clazz, all);
        for (RealmObject obj : all) {
            if (matches(obj)) {
                out.add(clazz.cast(obj));
            }
        }
        return version;
    }

    private List<E> run() {
        List<E> out = new ArrayList<>();
        run(out);
        return out;
    }

    private boolean matches(Object obj) {
        boolean anyCondition = false;
        for (List<Condition> group : groups) {
            if (group.isEmpty()) {
                continue;
            }
            anyCondition = true;
            boolean all = true;
            for (Condition condition : group) {
                all = all && condition.matches(obj);
            }
            if (all) {
                return true;
            }
        }
        return !anyCondition;
    }

    private RealmQuery<E> add(String name, Object value, boolean equal) {
        groups.get(groups.size() - 1).add(new Condition(field(clazz, name), value, equal));
        return this;
    }

    private RealmQuery<E> copy() {
        RealmQuery<E> copy = new RealmQuery<>(clazz);
        copy.groups.clear();
        for (List<Condition> group : groups) {
            copy.groups.add(new ArrayList<>(group));
        }
        return copy;
    }

    /** Public field of the model; IllegalArgumentException when there is none by that name. */
    static Field field(Class<?> clazz, String name) {
        try {
            // Only public fields are found here, so a query on a private model field throws. The
            // real library queries any persisted field, private ones included.
            return clazz.getField(name);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("No public field '" + name + "' in " + clazz.getName());
        }
    }

    /** Field value, boxed. */
    static Object read(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
