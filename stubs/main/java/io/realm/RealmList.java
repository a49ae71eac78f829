package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Realm Java's RealmList (stubs/: the served Realm cannot run on a JVM). Unmanaged, it
 * is a plain list. Managed (a list field of a stored object), it changes only in a write
 * transaction and copies in each object added to it; where() and deleteAllFromRealm() work on it.
 */
public class RealmList<E> extends AbstractList<E> {

    final List<E> items = new ArrayList<>();
    /** The store of the object holding this list; null while unmanaged. */
    RealmStore store;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        items.addAll(Arrays.asList(objects));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int index, E element) {
        items.add(index, managed(element));
    }

    @Override
    public E set(int index, E element) {
        return items.set(index, managed(element));
    }

    @Override
    public E remove(int index) {
        if (store != null) {
            store.checkInTransaction();
        }
        return items.remove(index);
    }

    private E managed(E element) {
        if (store == null) {
            return element;
        }
        store.checkInTransaction();
        return store.manage(element);
    }

    public boolean isManaged() {
        return store != null;
    }

    public RealmQuery<E> where() {
        if (store == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        return new RealmQuery<>(store, () -> new ArrayList<>(items));
    }

    public boolean deleteAllFromRealm() {
        if (store == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        store.checkInTransaction();
        boolean any = !items.isEmpty();
        for (E element : new ArrayList<>(items)) {
            if (element instanceof RealmObject) {
                store.delete((RealmObject) element);
            }
        }
        items.clear();
        return any;
    }
}
