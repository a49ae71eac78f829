package io.realm.internal;

import android.content.Context;

import io.realm.Realm;

/**
 * Stand-in for Realm Java's SyncObjectServerFacade (stubs/: the served Realm cannot run on a JVM):
 * gives the application context that Realm.init received.
 */
public class SyncObjectServerFacade {
    public static Context getApplicationContext() {
        return Realm.getApplicationContext();
    }
}
