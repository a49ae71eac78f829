package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Stand-in for Realm Java's RealmQuery (stubs/: the served Realm cannot run on a JVM): equalTo on a
 * field, joined by AND, or by OR after or(), which binds the two conditions around it.
 */
public class RealmQuery<E> {

    private final RealmStore store;
    private final Supplier<List<E>> candidates;
    /** Conditions ANDed together; each is the OR of its alternatives. */
    private final List<List<Predicate<Object>>> conditions = new ArrayList<>();
    private boolean or;

    RealmQuery(RealmStore store, Supplier<List<E>> candidates) {
        this.store = store;
        this.candidates = candidates;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Predicate<Object> test = object -> {
            Field field = RealmStore.field(object.getClass(), fieldName);
            try {
                return Objects.equals(field.get(object), value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        if (or && !conditions.isEmpty()) {
            conditions.get(conditions.size() - 1).add(test);
        } else {
            List<Predicate<Object>> condition = new ArrayList<>();
            condition.add(test);
            conditions.add(condition);
        }
        or = false;
        return this;
    }

    public RealmQuery<E> or() {
        or = true;
        return this;
    }

    private List<E> matches() {
        List<E> result = new ArrayList<>();
        for (E object : candidates.get()) {
            if (conditions.stream().allMatch(condition -> condition.stream().anyMatch(test -> test.test(object)))) {
                result.add(object);
            }
        }
        return result;
    }

    public E findFirst() {
        List<E> result = matches();
        return result.isEmpty() ? null : result.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, this::matches, false);
    }
}
