/*
 * Robolectric tests of MainActivity as the app's start and home screen. Each test first writes the
 * state a start depends on and only then builds the activity through home. That state can be setup
 * flags in the default SharedPreferences (setupDone), vehicles in the user Realm (storeVehicle),
 * the stub backend, or the shared SelectedVehicleSingleton. Results are read back from the intents
 * the activity starts, taken one at a time with next, and from its views and fragments. Some tests
 * also check what the stub backend received.
 */
package com.draratia.iveco.easyguide.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draratia.iveco.easyguide.Activity.Bookmark.BookmarksFragment;
import com.draratia.iveco.easyguide.Activity.Init.AllowNotificationActivity;
import com.draratia.iveco.easyguide.Activity.Init.GdprActivity;
import com.draratia.iveco.easyguide.Activity.Init.SelectCountryActivity;
import com.draratia.iveco.easyguide.Activity.Init.SelectLanguageActivity;
import com.draratia.iveco.easyguide.Activity.Settings.SettingsFragment;
import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.AddVehicleActivity;
import com.draratia.iveco.easyguide.Activity.Vehicles.DownloadManual.DownloadManualActivity;
import com.draratia.iveco.easyguide.AppTestCase;
import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import io.realm.RealmList;

public class MainActivityTest extends AppTestCase {

    /**
     * Sets every named key to true in one editor; with no names it commits nothing new. commit,
     * unlike apply, writes synchronously, so the flags are in place before the next activity is
     * built.
     */
    static void setupDone(String... steps) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        for (String step : steps) {
            editor.putBoolean(step, true);
        }
        editor.commit();
    }

    /**
     * The setup flags in the order the start asks for them: country, language, GDPR,
     * notifications. The first test relies on entry i here being the flag for the screen at index
     * i of its own list of step screens.
     */
    static final String[] ALL_STEPS = {"countryChosen", "languageChosen", "gdprAccepted", "areNotificationPreferencesChosen"};

    /** MainActivity started by the app's screens, once the start got behind the check. */
    static MainActivity home(Intent intent) {
        // setup runs the activity through create, start and resume. Draining the main looper
        // afterwards lets posted work, such as starting the next screen, happen before the caller
        // inspects it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Adds a vehicle to the stored user's vehicles in its own transaction, using a Realm instance
     * that is closed before returning. Its virtual VIN is "VV" plus the VIN, and it has a single
     * manual still to download.
     */
    static Vehicle storeVehicle(String vin, String product) {
        Realm realm = open(RealmSettings.RealmType.USER);
        Vehicle vehicle = new Vehicle();
        vehicle.setVin(vin);
        vehicle.setVirtualVin("VV" + vin);
        vehicle.setProduct(product);
        Manual manual = new Manual();
        manual.setStatus(Manual.ManualStatus.toDownload);
        vehicle.setManuals(new RealmList<>(manual));
        realm.beginTransaction();
        new UserDataManager(realm).getUser().getDownloadedVehicles().add(vehicle);
        realm.commitTransaction();
        realm.close();
        return vehicle;
    }

    Intent next(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the started screens in order and give null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The start handed a VIN by another app: what it opens once the VIN is looked up. */
    Intent openedForVin(String vin) {
        MainActivity activity = home(new Intent().putExtra("vin", vin));
        // The lookup can finish after home has drained the looper once. This therefore polls with
        // peek, which leaves the intent queued, and then takes it with next.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return next(activity);
    }

    @Test
    public void startCreatesTheUserAndLeadsANewInstallThroughEachMissingStep() {
        // Built without behindTheCheck, so the start routes nowhere. Even so, the user record
        // already exists with a device id and no vehicles.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Realm realm = open(RealmSettings.RealmType.USER);
        User user = new UserDataManager(realm).getUser();
        assertNotNull(user.getDeviceId());
        assertEquals(0, user.getDownloadedVehicles().size());
        // The check has not let the app go on yet: nothing is shown but the wait for it.
        assertEquals(null, next(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.home_tabs).getVisibility());

        behindTheCheck();
        // Each start goes to the first missing step. With no flags set it is the country screen;
        // after i flags it is steps[i]; with all four set and no vehicle stored it is adding a
        // vehicle. Every step screen gets fromInit true, and the home screen finishes behind it.
        Class<?>[] steps = {SelectCountryActivity.class, SelectLanguageActivity.class, GdprActivity.class, AllowNotificationActivity.class, AddVehicleActivity.class};
        for (int i = 0; i < steps.length; i++) {
            activity = home(new Intent());
            Intent step = next(activity);
            assertEquals(steps[i].getName(), step.getComponent().getClassName());
            assertTrue(step.getBooleanExtra("fromInit", false));
            assertTrue(activity.isFinishing());
            // ALL_STEPS has four entries and steps has five, so the last pass, the add-vehicle
            // screen, sets no flag.
            if (i < ALL_STEPS.length) {
                setupDone(ALL_STEPS[i]);
            }
        }
        // One user record however often the app starts.
        assertEquals(1, realm.where(User.class).findAll().size());
    }

    @Test
    public void homeShowsTheVehiclesAndOpensOneOnItsManuals() {
        setupDone(ALL_STEPS);
        behindTheCheck();
        storeVehicle("XTSTVN00005123456", "Light van");
        storeVehicle("XTSTVN00005654321", "Medium truck");

        MainActivity activity = home(new Intent());
        RecyclerView list = activity.findViewById(R.id.home_vehicles);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.my_vehicles), activity.getSupportActionBar().getTitle());
        // Position 1 is the second stored vehicle, "Medium truck"; the selected-vehicle check
        // below confirms the click picked it.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent manuals = next(activity);
        assertEquals(DownloadManualActivity.class.getName(), manuals.getComponent().getClassName());
        assertEquals("Vehicle", manuals.getStringExtra("responseType"));
        // The extra's default is true here, so the check only passes if the activity put false
        // explicitly.
        assertFalse(manuals.getBooleanExtra("fromAddNewVehicles", true));
        assertEquals("XTSTVN00005654321", SelectedVehicleSingleton.selectedVehicleSingleton.getSelectedVehicle().getVin());
    }

    @Test
    public void removingAVehicleDeletesItAndSendsTheUser() throws Exception {
        // Started before the activity so the user record sent after a removal reaches this stub,
        // whose users() lists each body it received.
        stubs.BackendServer backend = backend();
        setupDone(ALL_STEPS);
        behindTheCheck();
        storeVehicle("XTSTVN00005123456", "Light van");
        storeVehicle("XTSTVN00005654321", "Medium truck");
        MainActivity activity = home(new Intent());
        RecyclerView list = activity.findViewById(R.id.home_vehicles);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.home_vehicle_remove).performClick();
        // The remove button asks first; nothing is deleted until the dialog's positive button is
        // pressed and the main looper is drained.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Realm realm = open(RealmSettings.RealmType.USER);
        assertEquals(1, realm.where(Vehicle.class).findAll().size());
        // Only one manual is left, so the removed vehicle's manual went with it, not only the
        // vehicle.
        assertEquals(1, realm.where(Manual.class).findAll().size());
        assertEquals(1, list.getAdapter().getItemCount());
        // The send has not always arrived when the looper is idle, hence the wait. The body
        // carries the remaining VIN and not the removed one.
        waitUntil(() -> backend.users().size() == 1);
        assertTrue(backend.users().get(0).contains("XTSTVN00005654321"));
        assertFalse(backend.users().get(0).contains("XTSTVN00005123456"));

        // Removing the last one leads to adding a vehicle.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.home_vehicle_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AddVehicleActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void tabsShowBookmarksAndSettingsAndTheMenuAddsAVehicle() {
        setupDone(ALL_STEPS);
        behindTheCheck();
        storeVehicle("XTSTVN00005123456", "Light van");
        Intent fromSettings = new Intent();
        fromSettings.putExtra("fromSettings", true);
        MainActivity activity = home(fromSettings);
        // These tabs live in the platform fragment manager's main_content container, and while one
        // is shown the vehicle list is hidden.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_content) instanceof SettingsFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.home_vehicles).getVisibility());

        Intent fromBookmarks = new Intent();
        fromBookmarks.putExtra("fromBookmarks", true);
        activity = home(fromBookmarks);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_content) instanceof BookmarksFragment);
        assertEquals(activity.getString(R.string.bookmarks), activity.getSupportActionBar().getTitle());

        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.home_tabs)).getTabAt(0).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_vehicles).getVisibility());
        assertEquals(null, activity.getFragmentManager().findFragmentById(R.id.main_content));
        shadowOf(activity).clickMenuItem(R.id.add_vehicle);
        assertEquals(AddVehicleActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void aPushOpensItsVehicleAndUpdatesAreAnnounced() {
        setupDone(ALL_STEPS);
        behindTheCheck();
        Vehicle stored = storeVehicle("XTSTVN00005123456", "Light van");
        Vehicle pushed = new Vehicle();
        // Only the stored vehicle's id is carried over to the selected vehicle before the push
        // start.
        pushed.setId(stored.getId());
        SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(pushed);
        Intent fromPush = new Intent();
        fromPush.putExtra("fromPush", true);
        MainActivity activity = home(fromPush);
        Intent manuals = next(activity);
        assertEquals(DownloadManualActivity.class.getName(), manuals.getComponent().getClassName());
        assertEquals("Vehicle", manuals.getStringExtra("responseType"));

        Intent updates = new Intent();
        updates.putExtra("thereAreUpdates", true);
        // A second start with thereAreUpdates is checked only by the toast it shows.
        home(updates);
        assertEquals(app().getString(R.string.manuals_to_update), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVinHandedInByAnotherAppIsLookedUpOnceSetupIsDone() throws Exception {
        backend();
        setupDone(ALL_STEPS);
        behindTheCheck();
        storeVehicle("XTSTVN00005123456", "Light van");

        // The VIN goes in lower case and comes back upper case in the started intent, so the
        // lookup works on the upper-cased VIN.
        Intent manuals = openedForVin("xtstvn00005123456");
        assertEquals(DownloadManualActivity.class.getName(), manuals.getComponent().getClassName());
        assertEquals("XTSTVN00005123456", manuals.getStringExtra("vin"));
        assertTrue(SelectedVehicleSingleton.selectedVehicleSingleton.getComingFromAnotherApp());

        // Looked up once: the home screen shown again does not repeat it.
        assertEquals(null, SelectedVehicleSingleton.selectedVehicleSingleton.getVinFromDeepLink());
        // The singleton outlives the test in the same process, so the flag is reset for the tests
        // that run after it.
        SelectedVehicleSingleton.selectedVehicleSingleton.setComingFromAnotherApp(false);
    }

    @Test
    public void aVinHandedInBeforeAnyVehicleIsStoredIsLookedUpInsteadOfAddingOne() throws Exception {
        backend();
        setupDone(ALL_STEPS);
        behindTheCheck();

        // The first test shows that, with no vehicle stored, a finished setup leads to adding one.
        // A handed-in VIN goes to the manuals screen instead.
        assertEquals(DownloadManualActivity.class.getName(), openedForVin("XTSTVN00005123456").getComponent().getClassName());
        assertEquals(null, SelectedVehicleSingleton.selectedVehicleSingleton.getVinFromDeepLink());
        SelectedVehicleSingleton.selectedVehicleSingleton.setComingFromAnotherApp(false);
    }
}
