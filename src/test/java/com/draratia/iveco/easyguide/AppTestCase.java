package com.draratia.iveco.easyguide;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import io.realm.Realm;
import stubs.AndroidKeyStoreProvider;

/**
 * The host's part for the app's tests: the device's keystore is there before the application
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void installDevice() {
        AndroidKeyStoreProvider.install();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static Realm open(RealmSettings.RealmType type) {
        return RealmSettings.open(type, app());
    }

    /** Runs the main looper until the condition holds (work done on other threads posts back). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
