package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Realm Java (stubs/: the served Realm cannot run on a JVM: its engine is an Android
 * native library and its model classes need a build-time bytecode transformer). Each named Realm
 * keeps its objects in memory for the life of the process, that is of the application context
 * given to init, until deleteRealm; a Realm encrypted with one key refuses another. Instances are
 * counted per thread, as Realm's are: getInstance on a thread that holds an open instance returns
 * it, and close releases one reference.
 */
public class Realm {

    private static Context applicationContext;
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final ThreadLocal<Map<String, Realm>> OPEN = ThreadLocal.withInitial(HashMap::new);

    private final RealmStore store;
    private int references = 1;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /** A new application context is a new process: its Realms start empty. */
    public static synchronized void init(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (application != applicationContext) {
            STORES.clear();
        }
        applicationContext = application;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        RealmStore store = STORES.computeIfAbsent(configuration.name, name -> new RealmStore(name, configuration.key));
        if (!store.acceptsKey(configuration.key)) {
            throw new IllegalArgumentException("Invalid encryption key for Realm '" + configuration.name + "'");
        }
        Realm open = OPEN.get().get(configuration.name);
        if (open != null && open.store == store) {
            open.references++;
            return open;
        }
        Realm realm = new Realm(store);
        OPEN.get().put(configuration.name, realm);
        return realm;
    }

    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        return STORES.remove(configuration.name) != null;
    }

    public void close() {
        checkOpen();
        if (--references == 0) {
            OPEN.get().remove(store.name, this);
        }
    }

    public boolean isClosed() {
        return references == 0;
    }

    private void checkOpen() {
        if (references == 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public void beginTransaction() {
        checkOpen();
        store.begin();
    }

    public void commitTransaction() {
        checkOpen();
        store.commit();
    }

    public boolean isInTransaction() {
        return store.inTransaction();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, () -> store.all(clazz));
    }

    /** Stores a copy of an unmanaged object (or updates the stored one with its primary key). */
    public void insertOrUpdate(RealmModel object) {
        copyToRealmOrUpdate(object);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        store.checkInTransaction();
        return store.manage(object);
    }

    public <E extends RealmModel> E copyFromRealm(E object) {
        checkOpen();
        if (!(object instanceof RealmObject) || ((RealmObject) object).realmStore == null) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return RealmStore.copy(object, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkOpen();
        store.checkInTransaction();
        store.deleteAll(clazz);
    }
}
