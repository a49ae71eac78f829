package io.realm;

/**
 * Stand-in for Realm Java's RealmModel (stubs/: the served Realm cannot run on a JVM): the type of
 * the objects a Realm stores.
 */
public interface RealmModel {
}
