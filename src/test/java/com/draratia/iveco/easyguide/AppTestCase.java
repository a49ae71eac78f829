package com.draratia.iveco.easyguide;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import io.realm.RealmList;
import stubs.AndroidKeyStoreProvider;
import stubs.BackendServer;

/**
 * The host's part for the app's tests: the device's keystore is there before the application
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private BackendServer backend;

    @BeforeClass
    public static void installDevice() {
        AndroidKeyStoreProvider.install();
    }

    /** The backend stand-in, started on first use, with the app pointed at it. */
    protected BackendServer backend() throws IOException {
        if (backend == null) {
            backend = new BackendServer();
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("backend_url", backend.baseUrl()).commit();
        }
        return backend;
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.close();
        }
    }

    /**
     * The app started from its launcher and its governance check ended, in its maintenance warning
     * as a test has no network; the test goes on behind the check, where the check hands on.
     */
    protected static void behindTheCheck() {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.reset();
        start.continueStart();
        shadowOf(app()).clearNextStartedActivities();
    }

    /** The user record, as the app's start makes it. */
    protected static void createUser() {
        Realm realm = open(RealmSettings.RealmType.USER);
        if (new UserDataManager(realm).isUserCreatedOnRealm()) {
            realm.close();
            return;
        }
        User user = new User();
        user.setDeviceId("device-1");
        user.setDownloadedVehicles(new RealmList<Vehicle>());
        new UserDataManager(realm).save(user);
        realm.close();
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
