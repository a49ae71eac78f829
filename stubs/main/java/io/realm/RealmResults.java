package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Stand-in for Realm Java's RealmResults (stubs/: the served Realm cannot run on a JVM): the stored
 * objects a query found, or, for a @LinkingObjects field, the live list of the objects linking to
 * its owner.
 */
public class RealmResults<E> extends AbstractList<E> {

    private final RealmStore store;
    private final Supplier<List<E>> source;
    private final List<E> snapshot;

    RealmResults(RealmStore store, Supplier<List<E>> source, boolean live) {
        this.store = store;
        this.source = source;
        this.snapshot = live ? null : source.get();
    }

    private List<E> items() {
        return snapshot != null ? snapshot : source.get();
    }

    @Override
    public E get(int index) {
        return items().get(index);
    }

    @Override
    public int size() {
        return items().size();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(store, () -> new ArrayList<>(items()));
    }

    public boolean deleteAllFromRealm() {
        store.checkInTransaction();
        List<E> objects = new ArrayList<>(items());
        for (E object : objects) {
            store.delete((RealmObject) object);
        }
        if (snapshot != null) {
            snapshot.clear();
        }
        return !objects.isEmpty();
    }
}
