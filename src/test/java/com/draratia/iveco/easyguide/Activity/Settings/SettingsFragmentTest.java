/*
 * Robolectric tests for the settings list that MainActivity shows when it is started with the
 * "fromSettings" extra. setUp marks the four first-run preferences as done and stores a user in
 * the USER realm with app notifications on and one downloaded vehicle. settings() builds, resumes
 * and idles the activity that every test starts from. The tests cover the rows that start screens
 * for a result, the tablet pane, the notification round trip that sends the user to the backend
 * stub, the cellular switch and the device-id dialog. shows() searches a dialog's view tree for an
 * exact text.
 */
package com.draratia.iveco.easyguide.Activity.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import com.draratia.iveco.easyguide.Activity.Init.GdprActivity;
import com.draratia.iveco.easyguide.Activity.Init.SelectCountryActivity;
import com.draratia.iveco.easyguide.Activity.Init.SelectCountryFragment;
import com.draratia.iveco.easyguide.Activity.Init.SelectLanguageActivity;
import com.draratia.iveco.easyguide.Activity.Init.SelectLanguageFragment;
import com.draratia.iveco.easyguide.Activity.Init.TutorialActivity;
import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.AppTestCase;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import stubs.BackendServer;

public class SettingsFragmentTest extends AppTestCase {

    /**
     * Kept from setUp so the notification test can read the users the app posts to the stub.
     */
    BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = backend();
        // commit() writes synchronously, so the flags are in place before MainActivity is built.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("countryChosen", true).putBoolean("languageChosen", true)
                .putBoolean("gdprAccepted", true).putBoolean("areNotificationPreferencesChosen", true).commit();
        behindTheCheck();
        Realm realm = open(RealmSettings.RealmType.USER);
        realm.beginTransaction();
        // The user is changed inside the open transaction and is committed before the realm is
        // closed.
        User user = new UserDataManager(realm).getUser();
        user.setAppNotificationsEnabled(true);
        // A new Vehicle with no fields set; it only gives the downloaded list one entry.
        user.getDownloadedVehicles().add(new com.draratia.iveco.easyguide.Model.Vehicle());
        realm.commitTransaction();
        realm.close();
    }

    /**
     * setup() runs the activity through create, start and resume, and idling the main looper then
     * runs whatever those steps posted, such as fragment transactions.
     */
    ActivityController<MainActivity> settings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fromSettings", true)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void rowsOpenTheirScreensForResult() {
        MainActivity activity = settings().get();
        // rows[i] must start screens[i], so the two arrays must keep the same order and length.
        int[] rows = {R.id.set_language, R.id.set_country, R.id.show_gdpr, R.id.show_tutorial};
        Class<?>[] screens = {SelectLanguageActivity.class, SelectCountryActivity.class, GdprActivity.class, TutorialActivity.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            // Each call takes the oldest queued start, so every click is checked against its own
            // intent.
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            assertEquals(1, started.requestCode);
        }
        // The country list is always placed in the settings' pane.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.show_settings_item) instanceof SelectCountryFragment);
        // After all four rows have been clicked, the action bar still shows the settings title.
        assertEquals(activity.getString(R.string.settings), activity.getSupportActionBar().getTitle());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void onATabletInLandscapeTheRowsOpenInThePane() {
        // On the tablet-landscape qualifier the language row swaps the pane's fragment and starts
        // no activity.
        MainActivity activity = settings().get();
        activity.findViewById(R.id.set_language).performClick();
        // Idling commits the fragment transaction that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.show_settings_item) instanceof SelectLanguageFragment);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void notificationsOpenTheSystemSettingsAndTheReturnSendsTheUser() {
        ActivityController<MainActivity> controller = settings();
        MainActivity activity = controller.get();
        // Shows On because setUp stored the user with notifications enabled.
        assertEquals(activity.getString(R.string.on), ((TextView) activity.findViewById(R.id.on_off_notification)).getText());

        activity.findViewById(R.id.push_enabled_layout).performClick();
        Intent system = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals(activity.getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The flag is set on leaving for the system screen, and the resume below clears it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("fromNotificationSettings", false));

        // Turned off there, and back.
        shadowOf((android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // Pausing and resuming stands in for coming back from the system screen, where the manager
        // now reports notifications as disabled.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("fromNotificationSettings", false));
        // The user is posted asynchronously, so the test polls until the stub has exactly one
        // body.
        waitUntil(() -> backend.users().size() == 1);
        assertTrue(backend.users().get(0).contains("\"appNotificationsEnabled\":false"));
        assertEquals(activity.getString(R.string.off), ((TextView) activity.findViewById(R.id.on_off_notification)).getText());
    }

    @Test
    public void theCellularSwitchAndTheDeviceId() {
        MainActivity activity = settings().get();
        Switch cellular = activity.findViewById(R.id.download_on_celluar_toggle);
        assertTrue(cellular.isChecked());
        cellular.performClick();
        // The default of true means the test fails unless the key was really written as false; the
        // next check uses false for the same reason.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("downloadOnCellularEnabled", true));
        cellular.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("downloadOnCellularEnabled", false));

        TextView version = activity.findViewById(R.id.version_value);
        // The version row shows the app's version name, which is 1.0.0 under this test build.
        assertEquals("1.0.0", version.getText());
        version.performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String deviceId = new UserDataManager(open(RealmSettings.RealmType.USER)).getUser().getDeviceId();
        assertTrue(shows(dialog.getWindow().getDecorView(), deviceId));
    }

    /**
     * Depth-first walk that returns on the first TextView whose whole text equals the given one; a
     * view that is neither a matching TextView nor a ViewGroup gives false.
     */
    static boolean shows(android.view.View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
