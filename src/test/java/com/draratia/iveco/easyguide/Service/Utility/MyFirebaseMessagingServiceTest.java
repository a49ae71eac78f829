/*
 * Tests how MyFirebaseMessagingService handles an incoming push. setUp gives the user two
 * downloaded vehicles: a van with a VIN and a virtual VIN, and a truck with only a virtual VIN.
 * Each test builds a RemoteMessage from a Bundle and passes it straight to onMessageReceived. It
 * then reads the posted notifications through Robolectric and the vehicles' update flags from
 * Realm. The cases are one vehicle, several vehicles, matching by VIN, and data-only, unreadable,
 * userless, untitled or payload-less messages.
 */
package com.draratia.iveco.easyguide.Service.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.Activity.Vehicles.DownloadManual.DownloadManualActivity;
import com.draratia.iveco.easyguide.AppTestCase;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import io.realm.Realm;

/** The device's part: it builds the message and hands it to the push service. */
public class MyFirebaseMessagingServiceTest extends AppTestCase {

    /**
     * Ids of the two vehicles made in setUp, used to find them again in Realm and in
     * SelectedVehicleSingleton.
     */
    String van, truck;

    @Before
    public void setUp() {
        createUser();
        Realm realm = open(RealmSettings.RealmType.USER);
        realm.beginTransaction();
        van = add(realm, "XTSTVN00005123456", "VVLIGHTVAN0000001");
        // The truck has no VIN, so the payloads below can match it by its virtual VIN alone.
        truck = add(realm, null, "VVMEDIUMTRK000001");
        realm.commitTransaction();
        realm.close();
    }

    static String add(Realm realm, String vin, String virtualVin) {
        Vehicle vehicle = new Vehicle();
        vehicle.setVin(vin);
        vehicle.setVirtualVin(virtualVin);
        new UserDataManager(realm).getUser().getDownloadedVehicles().add(vehicle);
        // The id is read from the unmanaged object after add; the tests rely on it equalling the
        // id of the copy stored in Realm.
        return vehicle.getId();
    }

    static void receive(String title, String payload) {
        receive(true, title, payload);
    }

    /**
     * A null title or payload leaves its key out of the Bundle, and withNotification adds the
     * gcm.n keys with a fixed body. The service is created by Robolectric and called directly, so
     * the handling finishes on the test thread before the checks run.
     */
    static void receive(boolean withNotification, String title, String payload) {
        Bundle message = new Bundle();
        if (withNotification) {
            message.putString("gcm.n.e", "1");
            message.putString("gcm.n.body", "New manuals");
        }
        if (title != null) {
            message.putString("gcm.n.title", title);
        }
        if (payload != null) {
            message.putString("payload", payload);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
    }

    /**
     * Reads every notification posted so far from Robolectric's shadow of the NotificationManager.
     */
    static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Opens a fresh Realm on each call so the lookup sees the flag the service committed.
     */
    static Vehicle stored(String id) {
        return open(RealmSettings.RealmType.USER).where(Vehicle.class).equalTo("id", id).findFirst();
    }

    @Test
    public void aMessageForOneVehicleOpensThatVehicleOnTheHomeScreen() {
        // With vin empty, the payload names the truck by its virtual VIN only.
        receive("Manual update", "{\"vehicles\":[{\"vin\":\"\",\"virtualVin\":\"VVMEDIUMTRK000001\"}]}");

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Manual update", shadowOf(notification).getContentTitle());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromPush", false));
        // The app targets API 34, where a PendingIntent without a mutability flag is refused.
        assertTrue((shadowOf(notification.contentIntent).getFlags() & android.app.PendingIntent.FLAG_IMMUTABLE) != 0);
        // A single-vehicle message also makes that vehicle the selected one, which the launched
        // home screen then uses.
        assertEquals(truck, SelectedVehicleSingleton.selectedVehicleSingleton.getSelectedVehicle().getId());

        // Every first-run choice is marked done before the tapped intent launches MainActivity.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("countryChosen", true).putBoolean("languageChosen", true)
                .putBoolean("gdprAccepted", true).putBoolean("areNotificationPreferencesChosen", true).commit();
        behindTheCheck();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Idling the main looper lets work that MainActivity posted during setup run before the
        // next started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent manuals = shadowOf(home).getNextStartedActivity();
        assertEquals(DownloadManualActivity.class.getName(), manuals.getComponent().getClassName());
        assertEquals("Vehicle", manuals.getStringExtra("responseType"));
    }

    @Test
    public void aMessageForSeveralVehiclesMarksEachAndOpensTheHomeScreenWithUpdates() {
        receive("Manual updates", "{\"vehicles\":[{\"vin\":\"\",\"virtualVin\":\"VVLIGHTVAN0000001\"},{\"vin\":\"\",\"virtualVin\":\"VVMEDIUMTRK000001\"}]}");

        // Both vehicles are matched by virtual VIN, and each one's containsManualsToUpdate flag is
        // committed to Realm.
        assertTrue(stored(van).getContainsManualsToUpdate());
        assertTrue(stored(truck).getContainsManualsToUpdate());
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("thereAreUpdates", false));
        // With FLAG_ACTIVITY_CLEAR_TOP, a MainActivity already in the task is brought to the front
        // and the activities above it are closed.
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void twoWaitingNotificationsEachOpenTheirOwnIntent() {
        receive("Manual update", "{\"vehicles\":[{\"vin\":\"\",\"virtualVin\":\"VVMEDIUMTRK000001\"}]}");
        receive("Manual updates", "{\"vehicles\":[{\"vin\":\"\",\"virtualVin\":\"VVLIGHTVAN0000001\"},{\"vin\":\"\",\"virtualVin\":\"VVMEDIUMTRK000001\"}]}");

        // Each notification must keep its own extras; if the second PendingIntent replaced the
        // first's, both would carry the same extras and a check in the loop would fail.
        assertEquals(2, notifications().size());
        for (Notification notification : notifications()) {
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            // The title tells which message a notification came from: "Manual updates" for the
            // two-vehicle one, which must carry thereAreUpdates and not fromPush.
            boolean several = "Manual updates".equals(shadowOf(notification).getContentTitle().toString());
            assertEquals(several, tap.getBooleanExtra("thereAreUpdates", false));
            assertEquals(!several, tap.getBooleanExtra("fromPush", false));
        }
    }

    @Test
    public void byVinOnlyTheNamedVehiclesAreMarked() {
        // The second VIN belongs to no stored vehicle, so only the van is marked and the truck
        // stays unflagged.
        receive("Manual updates", "{\"vehicles\":[{\"vin\":\"XTSTVN00005123456\",\"virtualVin\":\"\"},{\"vin\":\"XTSTVN00009999999\",\"virtualVin\":\"\"}]}");

        assertTrue(stored(van).getContainsManualsToUpdate());
        assertFalse(stored(truck).getContainsManualsToUpdate());
    }

    @Test
    public void aDataOnlyUnreadableOrUserlessMessageIsStillHandled() {
        // With no notification keys and no title, the payload is still applied, but nothing is
        // posted.
        receive(false, null, "{\"vehicles\":[{\"vin\":\"\",\"virtualVin\":\"VVLIGHTVAN0000001\"},{\"vin\":\"\",\"virtualVin\":\"VVMEDIUMTRK000001\"}]}");
        assertTrue(stored(van).getContainsManualsToUpdate());
        assertEquals(0, notifications().size());

        // An unparseable payload still posts a notification, and its tap intent carries fromPush
        // as for a single vehicle.
        receive("Manual update", "not json");
        assertTrue(shadowOf(notifications().get(0).contentIntent).getSavedIntent().getBooleanExtra("fromPush", false));

        Realm realm = open(RealmSettings.RealmType.USER);
        realm.beginTransaction();
        realm.delete(User.class);
        realm.commitTransaction();
        realm.close();
        // With every User deleted, the two-vehicle payload still posts its notification, the
        // second one after the unreadable message's, with thereAreUpdates.
        receive("Manual updates", "{\"vehicles\":[{\"vin\":\"\",\"virtualVin\":\"VVLIGHTVAN0000001\"},{\"vin\":\"\",\"virtualVin\":\"VVMEDIUMTRK000001\"}]}");
        assertTrue(shadowOf(notifications().get(1).contentIntent).getSavedIntent().getBooleanExtra("thereAreUpdates", false));
    }

    @Test
    public void aMessageWithoutPayloadOrTitlePostsNothing() {
        // Either a missing payload or a missing title keeps the service from posting.
        receive("Manual update", null);
        receive(null, "{\"vehicles\":[{\"vin\":\"\",\"virtualVin\":\"VVMEDIUMTRK000001\"}]}");
        assertEquals(0, notifications().size());
    }
}
