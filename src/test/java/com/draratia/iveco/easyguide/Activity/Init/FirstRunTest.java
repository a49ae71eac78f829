/*
 * Robolectric tests of the first-run screens: country, language, tutorial, privacy notice,
 * notifications, and then adding a vehicle. Screens receive a fromInit extra on the first-run
 * path; without it, tutorial and privacy notice return to MainActivity with fromSettings. Choices
 * are checked in three places: the User object in the user Realm, flags in default shared
 * preferences, and JSON bodies recorded by a stub backend's users(). setUp starts the backend and
 * creates a user before every test. Uploads reach the backend only after the action that starts
 * them returns, so tests wait with waitUntil before inspecting requests.
 */
package com.draratia.iveco.easyguide.Activity.Init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.AddVehicleActivity;
import com.draratia.iveco.easyguide.AppTestCase;
import com.draratia.iveco.easyguide.Model.DynamicLevels;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import io.realm.Realm;
import stubs.BackendServer;

public class FirstRunTest extends AppTestCase {

    BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = backend();
        createUser();
    }

    static Intent fromInit() {
        // Marks the first-run path; screens built without it behave as opened from the settings.
        return new Intent().putExtra("fromInit", true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static User user() {
        // Reads through a newly opened user Realm, so writes the screens committed are visible.
        return new UserDataManager(open(RealmSettings.RealmType.USER)).getUser();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void offline() {
        // A null active network is what the app sees as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static RecyclerView.ViewHolder row(Activity activity, int list, int position) {
        RecyclerView recycler = activity.findViewById(list);
        // Zero specs measure unconstrained; the 1000 by 5000 layout creates views for every row,
        // since findViewHolderForAdapterPosition returns null for rows not laid out.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 5000);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void countryFromTheSimIsStoredSentAndATapChangesIt() {
        // SIM country "it" is expected to become the uppercase country id "IT".
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("it");
        Realm levels = open(RealmSettings.RealmType.DYNAMIC_LEVELS);
        levels.beginTransaction();
        DynamicLevels catalogue = new DynamicLevels();
        // A stored catalogue with a last-update time, so the test can later see the country change
        // clear it.
        catalogue.setLastUpdateCall(new Date());
        levels.insertOrUpdate(catalogue);
        levels.commitTransaction();

        Activity activity = Robolectric.buildActivity(SelectCountryActivity.class, fromInit()).setup().get();
        assertEquals("IT", user().getCountryId());
        // The screen sets the country on start and uploads it.
        waitUntil(() -> backend.users().size() == 1);
        assertTrue(backend.users().get(0).contains("\"countryId\":\"IT\""));
        RecyclerView list = activity.findViewById(R.id.country_selection_rv);
        // Twelve countries, with France at position 2 and Italy at 5, the positions used below.
        assertEquals(12, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder italy = row(activity, R.id.country_selection_rv, 5);
        assertEquals("Italy", ((TextView) italy.itemView.findViewById(R.id.country_name)).getText());
        assertEquals(View.VISIBLE, italy.itemView.findViewById(R.id.selected_icon).getVisibility());

        RecyclerView.ViewHolder france = row(activity, R.id.country_selection_rv, 2);
        france.itemView.findViewById(R.id.set_country).performClick();
        idle();
        assertEquals("FR", user().getCountryId());
        waitUntil(() -> backend.users().size() == 2);
        // The catalogue is fetched again, for the new country.
        assertNull(open(RealmSettings.RealmType.DYNAMIC_LEVELS).where(DynamicLevels.class).findFirst().getLastUpdateCall());

        activity.findViewById(R.id.country_confirm).performClick();
        assertTrue(prefs().getBoolean("countryChosen", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectLanguageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromInit", false));
    }

    @Test
    public void continueNeedsACountry() {
        // No SIM country is set in this test, so confirm neither sets the flag nor starts a
        // screen.
        Activity activity = Robolectric.buildActivity(SelectCountryActivity.class, fromInit()).setup().get();
        activity.findViewById(R.id.country_confirm).performClick();
        assertFalse(prefs().getBoolean("countryChosen", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void languagesAreSortedAndATapSwitchesTheLocaleAndStoresIt() throws Exception {
        Activity activity = Robolectric.buildActivity(SelectLanguageActivity.class, fromInit()).setup().get();
        RecyclerView list = activity.findViewById(R.id.language_selection_rv);
        // Five languages; English first and Italiano second are the positions used below.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("English", ((TextView) row(activity, R.id.language_selection_rv, 0).itemView.findViewById(R.id.language)).getText());
        assertEquals("Italiano", ((TextView) row(activity, R.id.language_selection_rv, 1).itemView.findViewById(R.id.language)).getText());

        row(activity, R.id.language_selection_rv, 1).itemView.findViewById(R.id.set_language).performClick();
        idle();
        // The preference keeps the lowercase code, while the user record stores it uppercase.
        assertEquals("it", prefs().getString("language_key", null));
        assertEquals("IT", user().getPreferredLanguageApp());
        waitUntil(() -> backend.users().size() == 1);
        // Waits after the first upload to check that no second request follows.
        Thread.sleep(500);
        assertEquals(1, backend.users().size());
        // The screen finishes and restarts itself so the new locale takes effect.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectLanguageActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("fromInit", false));

        // The restarted screen is in the chosen language.
        Activity restarted = Robolectric.buildActivity(SelectLanguageActivity.class, restart).setup().get();
        assertEquals("it", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The process default locale is switched too, not only the activity's resources.
        assertEquals(Locale.ITALIAN.getLanguage(), Locale.getDefault().getLanguage());
    }

    @Test
    public void confirmFillsAMissingLanguageFromThePreferenceAndGoesOn() {
        // The user has no preferred language, so confirm is expected to copy this preference as
        // stored, lowercase.
        prefs().edit().putString("language_key", "de").commit();
        Activity activity = Robolectric.buildActivity(SelectLanguageActivity.class, fromInit()).setup().get();
        activity.findViewById(R.id.language_confirm).performClick();
        assertEquals("de", user().getPreferredLanguageApp());
        assertTrue(prefs().getBoolean("languageChosen", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromInit", false));
    }

    @Test
    public void tutorialGoesOnToThePrivacyNoticeOrBackToTheSettings() {
        Activity first = Robolectric.buildActivity(TutorialActivity.class, fromInit()).setup().get();
        first.findViewById(R.id.tutorial_continue).performClick();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(GdprActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromInit", false));

        // Built without fromInit: continuing goes back to MainActivity and finishes the tutorial.
        Activity fromSettings = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        fromSettings.findViewById(R.id.tutorial_continue).performClick();
        next = shadowOf(fromSettings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromSettings", false));
        assertTrue(fromSettings.isFinishing());
    }

    @Test
    public void privacyNoticeInTheStoredLanguageIsAcceptedOnceLoaded() {
        prefs().edit().putString("language_key", "it").commit();
        Activity activity = Robolectric.buildActivity(GdprActivity.class, fromInit()).setup().get();
        // Runs tasks delayed by up to two seconds, after which the notice URL has been loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WebView page = activity.findViewById(R.id.gdpr_webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("lang=it"));
        View accept = activity.findViewById(R.id.gdpr_confirm);
        // Accept stays hidden until the page finishes loading.
        assertEquals(View.GONE, accept.getVisibility());

        // Robolectric's WebView loads nothing, so the finish callback is called by hand.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        assertTrue(prefs().getBoolean("gdprAccepted", false));
        // No vehicle yet: the first one is added next.
        assertEquals(AddVehicleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPrivacyNoticeThatFailsToLoadIsLoadedAgain() {
        Activity activity = Robolectric.buildActivity(GdprActivity.class, fromInit()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WebView page = activity.findViewById(R.id.gdpr_webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // An error followed by finish must not reveal accept; the screen restarts itself instead.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", url);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertEquals(View.GONE, activity.findViewById(R.id.gdpr_confirm).getVisibility());
        Intent retry = shadowOf(activity).getNextStartedActivity();
        assertEquals(GdprActivity.class.getName(), retry.getComponent().getClassName());
        assertTrue(retry.getBooleanExtra("fromInit", false));
    }

    @Test
    public void withoutNetworkThePrivacyNoticeAsksToRetry() {
        offline();
        Activity activity = Robolectric.buildActivity(GdprActivity.class, fromInit()).setup().get();
        // Offline, the page is hidden and a dialog asks to retry; its positive button restarts the
        // screen without accepting.
        assertEquals(View.GONE, activity.findViewById(R.id.gdpr_webview).getVisibility());
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.first_access_error), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent retry = shadowOf(activity).getNextStartedActivity();
        assertEquals(GdprActivity.class.getName(), retry.getComponent().getClassName());
        assertTrue(retry.getBooleanExtra("fromInit", false));
        assertFalse(prefs().getBoolean("gdprAccepted", false));
    }

    @Test
    public void privacyNoticeFromTheSettingsIsReadOnly() {
        // Without fromInit the notice is read-only: accept stays hidden even after loading, and
        // back returns to the settings.
        Activity activity = Robolectric.buildActivity(GdprActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WebView page = activity.findViewById(R.id.gdpr_webview);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.gdpr_confirm).getVisibility());

        activity.onBackPressed();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromSettings", false));
    }

    @Test
    public void theNotificationsChoiceIsStoredSentAndTheFirstRunGoesOn() {
        Activity activity = Robolectric.buildActivity(AllowNotificationActivity.class, fromInit()).setup().get();
        activity.findViewById(R.id.allow_notification_button).performClick();

        assertTrue(user().isAppNotificationsEnabled());
        assertTrue(prefs().getBoolean("areNotificationPreferencesChosen", false));
        waitUntil(() -> backend.users().size() == 1);
        assertTrue(backend.users().get(0).contains("\"appNotificationsEnabled\":true"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddVehicleActivity.class.getName(), next.getComponent().getClassName());
        // Exactly these flags, so the first-run screens are cleared from the task when adding a
        // vehicle starts.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void theNotificationsChoiceGoesOnWithNoStoredUser() {
        Realm realm = open(RealmSettings.RealmType.USER);
        realm.beginTransaction();
        // Removes every stored user, so refusing notifications must still set the flag and move on
        // without a user record.
        realm.delete(User.class);
        realm.commitTransaction();
        Activity activity = Robolectric.buildActivity(AllowNotificationActivity.class, fromInit()).setup().get();
        activity.findViewById(R.id.not_allow_notification_button).performClick();
        assertTrue(prefs().getBoolean("areNotificationPreferencesChosen", false));
        assertEquals(AddVehicleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
