package io.realm;

/**
 * Stand-in for Realm Java's RealmObject (stubs/: the served Realm cannot run on a JVM). A managed
 * object is the very instance its Realm stores, so a change made to it is what the next query
 * sees.
 */
public abstract class RealmObject implements RealmModel {

    /** The store holding this object; null while unmanaged. */
    transient RealmStore realmStore;

    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object malformed: not managed by a Realm, or already deleted.");
        }
        realmStore.checkInTransaction();
        realmStore.delete(this);
    }

    public final boolean isManaged() {
        return realmStore != null;
    }
}
