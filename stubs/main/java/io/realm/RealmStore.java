package io.realm;

import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the Realm stand-in (stubs/: the served Realm cannot run on a JVM): the objects of one
 * named Realm, kept in memory per class. Objects are managed by being the stored instances; an
 * unmanaged object handed in is copied, an object of another Realm too.
 */
final class RealmStore {

    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final String name;
    final byte[] key;
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private Thread writer;

    RealmStore(String name, byte[] key) {
        this.name = name;
        this.key = key;
    }

    /**
     * A null key on either side matches any key here. Realm refuses to open an encrypted file
     * without its key, or an unencrypted one with a key.
     */
    boolean acceptsKey(byte[] other) {
        return key == null || other == null || Arrays.equals(key, other);
    }

    synchronized void begin() {
        // A second write transaction fails here even when it comes from another thread. Realm
        // makes that other thread block until the current writer commits, and it throws only when
        // the same thread nests a transaction.
        if (writer != null) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writer = Thread.currentThread();
    }

    synchronized void commit() {
        if (writer == null) {
            throw new IllegalStateException("Changes cannot be committed outside a write transaction.");
        }
        adoptAssignedValues();
        writer = null;
    }

    synchronized boolean inTransaction() {
        return writer != null;
    }

    void checkInTransaction() {
        if (!inTransaction()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /** The stored objects of a class, in insertion order. */
    synchronized <E> List<E> all(Class<E> clazz) {
        List<E> objects = new ArrayList<>();
        for (RealmObject object : table(clazz)) {
            objects.add(clazz.cast(object));
        }
        return objects;
    }

    private List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    /** The managed object for source: itself when stored here, else a stored copy. */
    synchronized <E> E manage(E source) {
        return manage(source, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private <E> E manage(E source, Map<Object, Object> done) {
        if (!(source instanceof RealmObject)) {
            return source;
        }
        RealmObject object = (RealmObject) source;
        if (object.realmStore == this) {
            return source;
        }
        if (done.containsKey(object)) {
            return (E) done.get(object);
        }
        RealmObject target = byPrimaryKey(object);
        boolean created = target == null;
        if (created) {
            target = newInstance(object.getClass());
            target.realmStore = this;
            table(object.getClass()).add(target);
        }
        done.put(object, target);
        try {
            for (Field field : fields(object.getClass())) {
                Object value = field.get(object);
                if (field.getType() == RealmList.class) {
                    // A managed object's list is never null.
                    RealmList<Object> list = new RealmList<>();
                    if (value != null) {
                        for (Object element : (RealmList<?>) value) {
                            list.items.add(manage(element, done));
                        }
                    }
                    list.store = this;
                    value = list;
                } else {
                    value = manage(value, done);
                }
                field.set(target, value);
            }
            if (created) {
                link(target);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return (E) target;
    }

    private RealmObject byPrimaryKey(RealmObject object) {
        try {
            for (Field field : fields(object.getClass())) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    Object key = field.get(object);
                    for (RealmObject stored : table(object.getClass())) {
                        if (key != null && key.equals(field.get(stored))) {
                            return stored;
                        }
                    }
                }
            }
            // A class without a @PrimaryKey field, or an object whose key is null, finds no match
            // here, so copyToRealmOrUpdate appends a new object. Realm rejects copyToRealmOrUpdate
            // on a class with no primary key.
            return null;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives each @LinkingObjects field a live list of the objects that link to target. */
    private void link(RealmObject target) throws IllegalAccessException {
        for (Class<?> c = target.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                LinkingObjects linking = field.getAnnotation(LinkingObjects.class);
                if (linking != null) {
                    Class<?> source = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    field.setAccessible(true);
                    field.set(target, new RealmResults<>(this, () -> linksTo(target, source, linking.value()), true));
                }
            }
        }
    }

    private synchronized <E> List<E> linksTo(RealmObject target, Class<E> source, String fieldName) {
        List<E> result = new ArrayList<>();
        try {
            Field field = field(source, fieldName);
            for (RealmObject candidate : table(source)) {
                Object value = field.get(candidate);
                if (value == target || (value instanceof RealmList && ((RealmList<?>) value).items.stream().anyMatch(e -> e == target))) {
                    result.add(source.cast(candidate));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** Removes an object, and every link to it. */
    synchronized void delete(RealmObject object) {
        if (!table(object.getClass()).removeIf(stored -> stored == object)) {
            return;
        }
        object.realmStore = null;
        try {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject stored : table) {
                    for (Field field : fields(stored.getClass())) {
                        Object value = field.get(stored);
                        if (value == object) {
                            field.set(stored, null);
                        } else if (value instanceof RealmList) {
                            ((RealmList<?>) value).items.removeIf(e -> e == object);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void deleteAll(Class<?> clazz) {
        for (RealmObject object : new ArrayList<>(table(clazz))) {
            delete(object);
        }
    }

    /**
     * A managed object's setter may have stored an unmanaged object or list, which Realm copies in
     * at once; the stand-in copies them in when the transaction is committed.
     */
    private void adoptAssignedValues() {
        try {
            for (List<RealmObject> table : new ArrayList<>(tables.values())) {
                for (RealmObject stored : new ArrayList<>(table)) {
                    for (Field field : fields(stored.getClass())) {
                        Object value = field.get(stored);
                        if (field.getType() == RealmList.class && (value == null || ((RealmList<?>) value).store != this)) {
                            RealmList<Object> list = new RealmList<>();
                            if (value != null) {
                                for (Object element : (RealmList<?>) value) {
                                    list.items.add(manage(element));
                                }
                            }
                            list.store = this;
                            field.set(stored, list);
                        } else if (value instanceof RealmObject && ((RealmObject) value).realmStore != this) {
                            field.set(stored, manage(value));
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A detached deep copy of a managed object. */
    @SuppressWarnings("unchecked")
    static <E> E copy(E source, Map<Object, Object> done) {
        if (!(source instanceof RealmObject)) {
            return source;
        }
        if (done.containsKey(source)) {
            return (E) done.get(source);
        }
        RealmObject copy = newInstance(source.getClass());
        done.put(source, copy);
        try {
            for (Field field : fields(source.getClass())) {
                Object value = field.get(source);
                if (value instanceof RealmList) {
                    RealmList<Object> list = new RealmList<>();
                    for (Object element : (RealmList<?>) value) {
                        list.items.add(copy(element, done));
                    }
                    value = list;
                } else {
                    value = copy(value, done);
                }
                field.set(copy, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return (E) copy;
    }

    private static RealmObject newInstance(Class<?> clazz) {
        try {
            java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a no-argument constructor", e);
        }
    }

    /** The persisted fields: every instance field but the @LinkingObjects ones. */
    static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                            && !field.isAnnotationPresent(LinkingObjects.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return fields;
        });
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }
}
