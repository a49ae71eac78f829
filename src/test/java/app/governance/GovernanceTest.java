/*
 * Robolectric tests of the governance flow against a local GovernanceServer: the authenticity
 * check, maintenance windows, store updates and the encrypted store. setUp puts the static state
 * of Governance and GovernanceApi where initialization leaves it after a passing pin check,
 * pointed at the test server. Each test starts a request, then waits for a dialog with a given
 * title or for the update fallback, which only counts its runs. Dates sent to the server are built
 * relative to now, so windows and publication dates keep their meaning whenever the tests run.
 */
package app.governance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.governance.crypto.KeystoreCryptor;
import app.governance.scheduler.SchedulerHolder;

import com.draratia.governance.governance.Environment;
import com.draratia.governance.governance.GovernanceInitializer;
import com.draratia.governance.governance.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import stubs.AndroidKeyStoreProvider;
import stubs.GovernanceServer;

@RunWith(RobolectricTestRunner.class)
public class GovernanceTest {

    /**
     * The bundle, version and secret the server is built with; tests change the version or the
     * secret to make it answer with an error.
     */
    static final String BUNDLE = "com.example.fleet";
    static final String VERSION = "2.1.0";
    static final String SECRET = "device-secret";
    /**
     * The format of the dates sent to the server and of Governance.sdf, so both sides read the
     * same text.
     */
    static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ssZZ";

    /** An app whose package file is the one the test gives. */
    public static class PackagedActivity extends Activity {
        /**
         * Read at each call, so a test can set it after setUp has built the activity.
         */
        static String packageFile;

        @Override
        public String getPackageCodePath() {
            return packageFile;
        }
    }

    GovernanceServer server;
    Activity activity;
    /**
     * Counts runs of the update fallback, which tests use to see whether the flow went on past
     * maintenances and updates.
     */
    final AtomicInteger fallbackRuns = new AtomicInteger();

    @BeforeClass
    public static void installKeystore() {
        AndroidKeyStoreProvider.install();
    }

    @Before
    public void setUp() throws Exception {
        // The last two values are the subscription header and key the server checks; GovernanceApi
        // below gets the same pair.
        server = new GovernanceServer(BUNDLE, VERSION, SECRET, "Ocp-Apim-Subscription-Key", "test-key");
        activity = Robolectric.buildActivity(PackagedActivity.class).setup().get();
        // What initialize and pinCertificate leave behind once the pin check passed.
        GovernanceApi.client = new OkHttpClient();
        GovernanceApi.subscriptionKeyHeader = "Ocp-Apim-Subscription-Key";
        GovernanceApi.subscriptionKey = "test-key";
        Governance.baseUrl = server.baseUrl();
        Governance.bundleId = BUNDLE;
        Governance.secret = SECRET;
        Governance.version = VERSION;
        Governance.context = activity;
        Governance.sdf = new SimpleDateFormat(PATTERN);
        Governance.updateFallback = fallbackRuns::incrementAndGet;
        // Reset for each test, because the optional update test shows that a finished update check
        // sets it.
        Governance.updateChecked = false;
        Governance.authenticityBypassed = false;
        Governance.checkInProgress = true;
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Polls for up to ten seconds, idling the main looper between polls so posted callbacks run.
     * It idles once more after success, so work posted by the last callback has run before the
     * test asserts.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog waitForDialog(String title) throws InterruptedException {
        // Matches the latest dialog only while it is showing and has this title, so an earlier
        // dialog with another title does not satisfy the wait.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String string(int id) {
        return activity.getString(id);
    }

    void requestAuthenticity() {
        // Uses the values setUp placed on Governance, so a test changes those first to steer the
        // server's answer.
        GovernanceApi.getAppPlatformUpdateAuthenticity(Governance.baseUrl, Governance.bundleId, Governance.secret, Governance.version, new AuthenticityResultHandler());
    }

    /**
     * Builds the fromDate and toDate JSON fields at millisecond offsets from now. For example,
     * window(-3_600_000, 3_600_000) spans from one hour ago to one hour ahead, which contains now.
     */
    static String window(long fromOffset, long toOffset) {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN);
        long now = System.currentTimeMillis();
        return "\"fromDate\":\"" + format.format(new Date(now + fromOffset)) + "\",\"toDate\":\"" + format.format(new Date(now + toOffset)) + "\"";
    }

    /**
     * Two labels: a default one in the given language titled "Default title" and an English one
     * titled "English title", so the dialog title shows which label was picked.
     */
    static String labels(String defaultLanguage) {
        return "\"labels\":[{\"language\":\"" + defaultLanguage + "\",\"default\":true,\"title\":\"Default title\",\"message\":\"m\",\"okLabel\":\"OK\",\"skipLabel\":\"Skip\"},"
                + "{\"language\":\"en\",\"default\":false,\"title\":\"English title\",\"message\":\"m\",\"okLabel\":\"OK\",\"skipLabel\":\"Skip\"}]";
    }

    @Test
    public void initializeWithoutNetworkOrWithAPinningErrorShowsTheMaintenanceWarning() throws Exception {
        // With PROD as the environment, initialize ends at the maintenance warning; pending stays
        // true and the fallback does not run.
        GovernanceInitializer.initialize(Environment.PROD, BUNDLE, VERSION, SECRET, activity, fallbackRuns::incrementAndGet);

        AlertDialog dialog = waitForDialog(string(R.string.maintenance_warning_title));
        assertEquals(string(R.string.maintenance_warning_message), shadowOf(dialog).getMessage().toString());
        assertTrue(Governance.pending);
        assertEquals(0, fallbackRuns.get());

        // Pinning throws when its thread is interrupted while it waits for the test request.
        ShadowAlertDialog.reset();
        Thread.currentThread().interrupt();
        GovernanceInitializer.initialize(Environment.PROD, BUNDLE, VERSION, SECRET, activity, fallbackRuns::incrementAndGet);
        // The pinning error ends at the same warning.
        waitForDialog(string(R.string.maintenance_warning_title));
    }

    @Test
    public void disabledAuthenticityIsStoredEncryptedAndGoesOnToMaintenancesAndUpdates() throws Exception {
        // With both checks off, the flow goes on to maintenances and updates and runs the fallback
        // once.
        server.authenticity = "{\"authenticityEnabled\":false,\"checksumEnabled\":false}";

        requestAuthenticity();

        waitUntil(() -> fallbackRuns.get() == 1);
        assertFalse(Governance.pending);
        assertTrue(Governance.authenticityBypassed);
        String stored = activity.getSharedPreferences("sec_enc_store", Context.MODE_PRIVATE).getString("appAuthenticity", null);
        assertNotNull(stored);
        // The stored preference must not hold the JSON as plain text, yet a new KeystoreCryptor
        // decrypts it back.
        assertFalse(stored.contains("authenticityEnabled"));
        KeystoreCryptor cryptor = new KeystoreCryptor(activity);
        cryptor.init();
        assertTrue(cryptor.get("appAuthenticity").contains("\"authenticityEnabled\":false"));
    }

    @Test
    public void checksumOfTheDexFilesIsPostedAndDecidedByTheServer() throws Exception {
        // A package file with two dex entries and one other entry; only the dex entries make up
        // the accepted checksum.
        File apk = File.createTempFile("app", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[]{"classes.dex", "classes2.dex", "assets/other.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("content of " + name).getBytes());
                zip.closeEntry();
            }
        }
        PackagedActivity.packageFile = apk.getPath();
        String checksum;
        try (ZipFile zip = new ZipFile(apk)) {
            // The expected checksum is the CRC-32 of classes.dex and of classes2.dex, in that
            // order, joined by "-". For example, CRCs 12 and 34 give "12-34".
            checksum = zip.getEntry("classes.dex").getCrc() + "-" + zip.getEntry("classes2.dex").getCrc();
        }
        server.authenticity = "{\"authenticityEnabled\":true,\"checksumEnabled\":true}";
        server.acceptedChecksum = checksum;

        requestAuthenticity();
        waitUntil(() -> fallbackRuns.get() == 1);

        // Appending "-0" makes the server refuse the same checksum, which must show the E300
        // dialog and leave the fallback count at 1.
        server.acceptedChecksum = checksum + "-0";
        Governance.updateChecked = false;
        requestAuthenticity();
        waitForDialog(string(R.string.e300_error_title));
        assertEquals(1, fallbackRuns.get());
    }

    @Test
    public void unknownVersionShowsE200AndOtherErrorsFallBackToTheSavedSettings() throws Exception {
        // A version the server does not know gets the E200 dialog.
        Governance.version = "0.0.1";
        requestAuthenticity();
        waitForDialog(string(R.string.e200_error_title));

        // A refused request (wrong secret) is not an answer: the saved settings are used instead.
        KeystoreCryptor cryptor = new KeystoreCryptor(activity);
        cryptor.init();
        // Saved settings for the fallback path: authenticity off and no maintenances, so the flow
        // goes straight on to updates.
        cryptor.put("appAuthenticity", "{\"authenticityEnabled\":false}");
        cryptor.put("appMaintenances", "[]");
        Governance.version = VERSION;
        Governance.secret = "wrong-secret";
        requestAuthenticity();
        waitUntil(() -> fallbackRuns.get() == 1);
        // Once the fallback has run, the scheduler's executor exists and is shut down.
        assertNotNull(SchedulerHolder.executor);
        assertTrue(SchedulerHolder.executor.isShutdown());
    }

    @Test
    public void mandatoryMaintenanceInItsWindowBlocksAndAsksAgain() throws Exception {
        // Maintenance 1 ended an hour ago and must be ignored. Maintenance 2 runs from an hour ago
        // to an hour ahead and is mandatory, and its English label is expected.
        server.maintenances = "[{\"id\":1,\"enabled\":true," + window(-7_200_000, -3_600_000) + ",\"levelType\":{\"type\":\"OPTIONAL\"}," + labels("it") + "},"
                + "{\"id\":2,\"enabled\":true," + window(-3_600_000, 3_600_000) + ",\"levelType\":{\"type\":\"MANDATORY\"}," + labels("it") + "}]";

        Governance.requestMaintenances();
        AlertDialog dialog = waitForDialog("English title");
        // A mandatory maintenance has no skip button.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // OK closes the dialog, but the same maintenance is shown again and the fallback does not
        // run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        waitForDialog("English title");
        assertEquals(0, fallbackRuns.get());
    }

    @Test
    public void optionalMaintenanceUsesTheDefaultLabelAndBothButtonsGoOnToUpdates() throws Exception {
        // The second label becomes French, so with no English label the default label's title is
        // expected.
        server.maintenances = "[{\"id\":2,\"enabled\":true," + window(-3_600_000, 3_600_000) + ",\"levelType\":{\"type\":\"OPTIONAL\"},"
                + labels("it").replace("\"language\":\"en\"", "\"language\":\"fr\"") + "}]";

        Governance.requestMaintenances();
        AlertDialog dialog = waitForDialog("Default title");
        // Skip goes on to updates and closes the dialog; OK does the same below.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> fallbackRuns.get() == 1);
        assertFalse(dialog.isShowing());

        Governance.requestMaintenances();
        dialog = waitForDialog("Default title");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> fallbackRuns.get() == 2);
    }

    @Test
    public void noMaintenanceInItsWindowOrNoneKnownGoesOnToUpdates() throws Exception {
        // Nothing stored yet and the request refused (wrong secret).
        Governance.secret = "wrong-secret";
        // With the request refused and nothing stored, the flow goes on to updates.
        Governance.requestMaintenances();
        waitUntil(() -> fallbackRuns.get() == 1);

        Governance.secret = SECRET;
        // A mandatory maintenance that starts in an hour is outside its window, so no dialog
        // appears and the fallback runs.
        server.maintenances = "[{\"id\":1,\"enabled\":true," + window(3_600_000, 7_200_000) + ",\"levelType\":{\"type\":\"MANDATORY\"}," + labels("en") + "}]";
        Governance.requestMaintenances();

        waitUntil(() -> fallbackRuns.get() == 2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Builds an update answer with the given level, a publication date offset from now, the two
     * labels and the store link.
     */
    static String update(String type, long publishedOffset) {
        return "{\"levelType\":{\"type\":\"" + type + "\"},\"publicationDate\":\"" + new SimpleDateFormat(PATTERN).format(new Date(System.currentTimeMillis() + publishedOffset))
                + "\"," + labels("en") + ",\"appPlatform\":{\"linkStore\":\"https://store.example/app\"}}";
    }

    @Test
    public void mandatoryUpdateBlocksAndItsButtonOpensTheStore() throws Exception {
        // Published a minute ago, so it is already due.
        server.update = update("MANDATORY", -60_000);

        Governance.requestUpdate();
        AlertDialog dialog = waitForDialog("English title");
        // OK opens the store link through an ACTION_VIEW intent while the dialog stays up, and the
        // fallback does not run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/app", store.getDataString());
        assertTrue(dialog.isShowing());
        assertEquals(0, fallbackRuns.get());
    }

    @Test
    public void optionalUpdateSkipRunsTheFallbackAndNoUpdateRunsItAtOnce() throws Exception {
        server.update = update("OPTIONAL", -60_000);
        Governance.requestUpdate();
        AlertDialog dialog = waitForDialog("English title");
        assertEquals(0, fallbackRuns.get());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, fallbackRuns.get());
        assertFalse(dialog.isShowing());
        assertTrue(Governance.updateChecked);

        // An empty answer means no update, so the fallback runs without a dialog.
        server.update = "";
        Governance.requestUpdate();
        waitUntil(() -> fallbackRuns.get() == 2);
    }

    @Test
    public void updatePublishedLaterOrWithoutADateRunsTheFallbackWithoutADialog() throws Exception {
        // Published two days ahead (86,400,000 ms per day), so not yet due.
        server.update = update("MANDATORY", 2 * 86_400_000L);
        Governance.requestUpdate();
        waitUntil(() -> fallbackRuns.get() == 1);

        // A publication date that cannot be parsed is also treated as no update.
        server.update = update("MANDATORY", -60_000).replaceFirst("\"publicationDate\":\"[^\"]*\"", "\"publicationDate\":\"soon\"");
        Governance.requestUpdate();
        waitUntil(() -> fallbackRuns.get() == 2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storedValuesAreReadBackWithAFreshIvEachTime() throws Exception {
        KeystoreCryptor cryptor = new KeystoreCryptor(activity);
        cryptor.init();
        // Writing the same value twice must store different text, which shows a fresh IV on each
        // write; a second cryptor must still read the value back.
        cryptor.put("a", "same value");
        String first = activity.getSharedPreferences("sec_enc_store", Context.MODE_PRIVATE).getString("a", null);
        cryptor.put("a", "same value");
        String second = activity.getSharedPreferences("sec_enc_store", Context.MODE_PRIVATE).getString("a", null);
        assertNotEquals(first, second);
        KeystoreCryptor other = new KeystoreCryptor(activity);
        other.init();
        assertEquals("same value", other.get("a"));
    }
}
