/*
 * Stand-in for the database library's query results: the library itself cannot be had here; this
 * holds only the members the app calls.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Live results: whenever the store version changed since the last look, the query (and sort) runs
 * again, so a write made after the query shows here. Iteration works on one consistent copy.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final Field sortField;
    private final Sort sortOrder;
    private List<E> rows = Collections.emptyList();
    private long seenVersion = -1;

    RealmResults(RealmQuery<E> query, String sortField, Sort sortOrder) {
        this.query = query;
        this.sortField = sortField == null ? null : RealmQuery.field(query.getModelClass(), sortField);
        this.sortOrder = sortOrder;
    }

    @Override
    public E get(int index) {
        return current().get(index);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return current().iterator();
    }

    /** Element 0; IndexOutOfBoundsException when there are no results. */
    public E first() {
        List<E> list = current();
        if (list.isEmpty()) {
            throw new IndexOutOfBoundsException("No results");
        }
        return list.get(0);
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String field, Sort sortOrder) {
        return new RealmResults<>(query, field, sortOrder);
    }

    /**
     * Nothing here checks the calling thread, unlike Realm, which throws IllegalStateException
     * when results are read off the thread of their Realm.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private synchronized List<E> current() {
        if (seenVersion != Realm.currentVersion()) {
            List<E> found = new ArrayList<>();
            seenVersion = query.run(found);
            if (sortField != null) {
                Comparator<E> order = Comparator.comparing(
                        obj -> (Comparable) RealmQuery.read(sortField, obj),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                found.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
            }
            rows = Collections.unmodifiableList(found);
        }
        return rows;
    }
}
