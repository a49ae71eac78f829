/*
 * Robolectric tests that open DownloadManualActivity through the intents the VIN search and the
 * home screen send, seed Realm and the singletons, then check views, dialogs, stored Manual rows
 * and files on disk. setUp sends every AsyncTask into the tasks list, so unzips and thumbnail
 * loads run only when a test calls unzip() or runs the list itself. Main-looper work is flushed by
 * frames() and press(). Downloads go to the BackendServer, whose "/manuals/path" answer a test can
 * override, or to SlowZip, which pauses halfway. Tests poll the stored state with waitUntil,
 * because transfers run on other threads.
 */
package com.draratia.iveco.easyguide.Activity.Vehicles.DownloadManual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.Activity.Reader.LumActivityLandscape;
import com.draratia.iveco.easyguide.Activity.Reader.ParagraphSelectorActivity;
import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.AddVehicleActivity;
import com.draratia.iveco.easyguide.AppTestCase;
import com.draratia.iveco.easyguide.Model.Bookmark;
import com.draratia.iveco.easyguide.Model.ImageRef;
import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.DownloadedLumsString.DownloadedLumsString;
import com.draratia.iveco.easyguide.Service.Lum.LumSingleton;
import com.draratia.iveco.easyguide.Service.Manuals.DecompressionManager;
import com.draratia.iveco.easyguide.Service.Manuals.DownloadManager;
import com.draratia.iveco.easyguide.Service.OpenManualSingleton.OpenManualSingleton;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings.RealmType;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;
import com.draratia.iveco.easyguide.Service.Utility.CustomCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.realm.Realm;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubs.BackendServer;

/** A vehicle's manuals screen against the backend stand-in: its nine jobs, then the rules they rest on. */
public class DownloadManualTest extends AppTestCase {

    /**
     * The vehicle every test uses; lookup() reads its answer from
     * stubs/host/data/vehicles/<VIN>.json, and storedVehicle() and storedManual() query Realm by
     * it.
     */
    private static final String VIN = "XTSTVN00005123456";
    /** Background work (the unzip, video thumbnails) waits here: the thumbnails' host is never called. */
    private final List<Runnable> tasks = new ArrayList<>();
    /**
     * Set only by tests that need a transfer held halfway; tearDown closes it.
     */
    private SlowZip slowZip;

    @Before
    public void setUp() throws IOException {
        // Must come before any screen is built: from here on, each AsyncTask's work is added to
        // tasks rather than run, so the test decides when an unzip finishes.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // The singleton is a static field, so a vehicle or a flag left by an earlier test would
        // otherwise change which notice or back target this test sees.
        SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(null);
        SelectedVehicleSingleton.selectedVehicleSingleton.setComingFromAnotherApp(false);
        // Called for its effect on the backend; the returned BackendServer is not kept here.
        backend();
        // Creates the Realm User row that job2 edits through findFirst.
        createUser();
        // Wi-Fi by default so downloads pass the connection check; tests switch with network(-1)
        // for offline or TYPE_MOBILE for cellular.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // close() counts the latch down before stopping, so a handler still blocked halfway
        // returns instead of waiting out its 20 seconds.
        if (slowZip != null) slowZip.close();
    }

    // ---- the jobs

    @Test
    public void job1_opensTheManualsGroupedSortedWithHeaderAndImage_mergedWithTheStoredVehicle() throws Exception {
        // The first file in the images folder is stored as Base64 under "IMG", so the header image
        // must be decoded back to exactly these bytes, as checked through getCreatedFromBytes.
        byte[] png = Files.readAllBytes(new File("stubs/host/data/images").listFiles()[0].toPath());
        Realm images = open(RealmType.LEVELS_IMAGES);
        images.beginTransaction();
        images.insertOrUpdate(new ImageRef("IMG", Base64.getEncoder().encodeToString(png)));
        images.commitTransaction();
        images.close();
        // This catalogue vehicle carries only the VIN and the image ref; the name in the header
        // and in the action bar must come from the lookup's product, which shows the two are
        // merged.
        Vehicle catalogue = new Vehicle();
        catalogue.setVirtualVin(VIN);
        catalogue.setImgRef("IMG");
        SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(catalogue);
        // The answer lists the groups the other way round.
        String lookup = lookup(VIN);
        org.json.JSONObject json = new org.json.JSONObject(lookup);
        String product = json.getJSONObject("product").getString("product");
        org.json.JSONArray manuals = json.getJSONArray("manuals");
        // Swapping manuals 0 and 1 makes the group order asserted below come from the screen's own
        // sorting, not from the order of the answer.
        json.put("manuals", new org.json.JSONArray().put(manuals.get(1)).put(manuals.get(0)));
        DownloadManualActivity screen = open(VIN, json.toString());

        assertEquals(product, text(screen, R.id.vehicle_name));
        // A vehicle opened from the search shows no VIN line.
        assertEquals(View.GONE, screen.findViewById(R.id.vehicle_vin).getVisibility());
        assertEquals(product, screen.getSupportActionBar().getTitle().toString());
        assertArrayEquals(png, shadowOf(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.vehicle_image)).getDrawable()).getBitmap()).getCreatedFromBytes());
        assertEquals(List.of("Use and maintenance", "Body builder guide"), groupNames(screen, R.id.download_recycler_view));
        // Before any download the "my downloads" list has no rows and its title is hidden.
        assertEquals(0, tiles(screen, R.id.my_download_recycler_view).getChildCount());
        assertEquals(View.GONE, screen.findViewById(R.id.my_booklets_title).getVisibility());

        // Downloads the first tile (Use and maintenance), then reopens with the unswapped answer:
        // that group moves to the downloaded list and leaves the other.
        Manual downloaded = download(screen, 0);
        screen.finish();
        screen = open(VIN, lookup);
        assertEquals(List.of("Use and maintenance"), groupNames(screen, R.id.my_download_recycler_view));
        assertEquals(List.of("Body builder guide"), groupNames(screen, R.id.download_recycler_view));
        Vehicle stored = storedVehicle();
        // Five Manual rows on the stored vehicle; group 01 contributes three of them, one per
        // language edition, as the loop below shows.
        assertEquals(5, stored.getManuals().size());
        // manual() rereads the row by id, so this checks the stored status, not the object
        // returned by download().
        assertEquals(Manual.ManualStatus.downloaded.toString(), manual(downloaded.getId()).getStatus());
        // Every language edition is still offered beside the downloaded one, which is stored once.
        List<String> editions = new ArrayList<>();
        for (Manual manual : stored.getManuals()) if (manual.getGroupNumber().equals("01")) editions.add(manual.getLanguage());
        assertEquals(List.of("EN", "IT", "DE"), editions);
    }

    @Test
    public void job2_choosingALanguageOnATile() throws Exception {
        // Sets the preferred app language to IT before opening, so the use-and-maintenance tile
        // preselects Italiano and its flag list holds three editions.
        Realm realm = open(RealmType.USER);
        realm.beginTransaction();
        realm.where(User.class).findFirst().setPreferredLanguageApp("IT");
        realm.commitTransaction();
        realm.close();
        DownloadManualActivity screen = open(VIN, lookup(VIN));
        View um = expand(screen, R.id.download_recycler_view, 0);
        assertEquals(3, flags(um).getAdapter().getItemCount());
        assertEquals("Italiano", text(um, R.id.language_name));
        assertEquals("Download", text(um, R.id.download_button));
        View bb = expand(screen, R.id.download_recycler_view, 1);
        // The Italian builder guide is not present: English instead.
        assertEquals(1, flags(bb).getAdapter().getItemCount());
        assertEquals("English", text(bb, R.id.language_name));

        // The wait below looks for the EN row, so the flag at position 0 is English in this list.
        tapFlag(um, 0);
        um.findViewById(R.id.download_button).performClick();
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        unzip();
        waitUntil(() -> Manual.ManualStatus.downloaded.toString().equals(storedManual("01", "EN").getStatus()));
        screen.finish();
        // Reopened as from the home screen; the downloaded manual now sits first in the downloaded
        // list.
        screen = openStored(VIN);
        um = tiles(screen, R.id.my_download_recycler_view).getChildAt(0);
        // On a downloaded tile the kebab reveals the language chooser; tile_info on that list
        // opens the reader instead (see openManual).
        um.findViewById(R.id.kebab).performClick();
        frames();
        // The downloaded language comes first, before the user's.
        assertEquals("English", text(um, R.id.language_name));
        assertEquals("Open", text(um, R.id.download_button));
        // Position 1 is Italiano, which is not stored, so the button goes back to Download.
        tapFlag(um, 1);
        assertEquals("Italiano", text(um, R.id.language_name));
        assertEquals("Download", text(um, R.id.download_button));
    }

    @Test
    public void job3_downloadsOnWifiWithProgressOnTheTile() throws Exception {
        // Built before the screen opens, because its constructor points "/manuals/path" at its own
        // server.
        slowZip = new SlowZip(zipOf("UM_EN_2"));
        DownloadManualActivity screen = open(VIN, lookup(VIN));
        View tile = expand(screen, R.id.download_recycler_view, 0);
        tile.findViewById(R.id.download_button).performClick();
        // With no selected vehicle and the lookup's manual as it is, the notice shown is alert_2;
        // the notice test covers the other two cases.
        assertEquals(app().getString(R.string.electronic_book_alert_2), message(ShadowDialog.getLatestDialog()));
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        // The server stops after half the bytes, so downloadedByte stays at exactly half() until
        // the latch is released, which makes this wait exact.
        waitUntil(() -> storedManual("01", "EN") != null && storedManual("01", "EN").getDownloadedByte() == slowZip.half());
        frames();
        Manual manual = storedManual("01", "EN");
        assertEquals(Manual.ManualStatus.downloading.toString(), manual.getStatus());
        // Integer percentage of the bytes so far: for a 1001-byte zip, half() is 500 and 500 * 100
        // / 1001 is 49, so the label reads "49%".
        assertEquals(slowZip.half() * 100 / slowZip.zip.length + "%", text(tiles(screen, R.id.download_recycler_view).getChildAt(0), R.id.percentage_label));

        // Releasing the latch sends the second half; unzip() then runs the queued decompression.
        slowZip.release.countDown();
        unzip();
        waitUntil(() -> Manual.ManualStatus.downloaded.toString().equals(storedManual("01", "EN").getStatus()));
        Manual downloaded = manual(manual.getId());
        assertEquals(100, (int) downloaded.getDownloadProgress());
        assertTrue(new File(downloaded.getPathOnDeviceStorage() + "lum.json").isFile());
        assertTrue(new File(downloaded.getPathOnDeviceStorage() + "img/figure.png").isFile());
        // The zips folder is empty once the archive is unpacked into the manual's folder.
        assertEquals(0, new File(app().getFilesDir(), "zips").list().length);
        frames();
        assertEquals(List.of("Use and maintenance"), groupNames(screen, R.id.my_download_recycler_view));
        BackendServer backend = backend();
        // Waits until one of the user bodies recorded by the backend names this manual's
        // pubNumber.
        waitUntil(() -> backend.users().stream().anyMatch(user -> user.contains("\"pubNumber\":\"" + downloaded.getPubNumber() + "\"")));
    }

    @Test
    public void job4_cancellingADownload() throws Exception {
        slowZip = new SlowZip(zipOf("UM_EN_2"));
        DownloadManualActivity screen = open(VIN, lookup(VIN));
        // Expands tile 0 and confirms the notice, which starts the transfer.
        startDownload(screen, 0);
        waitUntil(() -> storedManual("01", "EN") != null && storedManual("01", "EN").getDownloadedByte() == slowZip.half());
        frames();
        String id = storedManual("01", "EN").getId();
        // While a transfer is running, the kebab asks to cancel with the are_you_sure dialog.
        tiles(screen, R.id.download_recycler_view).getChildAt(0).findViewById(R.id.kebab).performClick();
        assertEquals(app().getString(R.string.are_you_sure), title(ShadowDialog.getLatestDialog()));
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        // Cancelling is complete once DownloadManager holds no request for this manual.
        waitUntil(() -> DownloadManager.getRequestForManual(manual(id), null) == null);
        frames();
        View tile = tiles(screen, R.id.download_recycler_view).getChildAt(0);
        assertEquals(View.GONE, tile.findViewById(R.id.percentage_label).getVisibility());
        // After the cancel, the progress is back to 0 and no partial zip is left behind.
        assertEquals(0, (int) manual(id).getDownloadProgress());
        assertEquals(0, new File(app().getFilesDir(), "zips").list().length);
    }

    @Test
    public void job5_deletingADownloadedManual() throws Exception {
        Manual manual = download(open(VIN, lookup(VIN)), 0);
        Realm realm = open(RealmType.USER);
        realm.beginTransaction();
        // A bookmark is added to the stored manual so the test can show that deleting the manual
        // removes it as well.
        Bookmark bookmark = new Bookmark();
        bookmark.setChapterName("Introduction");
        realm.where(Manual.class).equalTo("id", manual.getId()).findFirst().getBookmarks().add(bookmark);
        realm.commitTransaction();
        // Number of user bodies before the delete, so the next one recorded is the one sent after
        // it.
        int sent = backend().users().size();
        DownloadManualActivity screen = openStored(VIN);
        View tile = tiles(screen, R.id.my_download_recycler_view).getChildAt(0);
        tile.findViewById(R.id.kebab).performClick();
        frames();
        // The first click only reveals the delete label; the second click asks for confirmation.
        tile.findViewById(R.id.delete_manual_layout).performClick();
        assertEquals(View.VISIBLE, tile.findViewById(R.id.delete_manual_label).getVisibility());
        tile.findViewById(R.id.delete_manual_layout).performClick();
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        frames();

        assertFalse(new File(manual.getPathOnDeviceStorage()).exists());
        assertEquals(Manual.ManualStatus.toDownload.toString(), manual(manual.getId()).getStatus());
        // The bookmark added above is gone from Realm.
        assertEquals(0, realm.where(Bookmark.class).findAll().size());
        realm.close();
        // With its files removed, the group returns to the list of manuals to download, in the
        // sorted order.
        assertEquals(List.of("Use and maintenance", "Body builder guide"), groupNames(screen, R.id.download_recycler_view));
        BackendServer backend = backend();
        waitUntil(() -> backend.users().size() > sent);
        // The body recorded after the delete no longer names the deleted manual's pubNumber.
        assertFalse(backend.users().get(sent).contains(manual.getPubNumber()));
    }

    @Test
    public void job6_switchingADownloadedManualsLanguage() throws Exception {
        Manual english = download(open(VIN, lookup(VIN)), 0);
        DownloadManualActivity screen = openStored(VIN);
        View tile = tiles(screen, R.id.my_download_recycler_view).getChildAt(0);
        tile.findViewById(R.id.kebab).performClick();
        frames();
        // Position 2 is Deutsch, as the " Deutsch." ending of the confirmation message shows.
        tapFlag(tile, 2);
        tile.findViewById(R.id.download_button).performClick();
        assertEquals(app().getString(R.string.download_new_language_message) + " Deutsch.", message(ShadowDialog.getLatestDialog()));
        // Confirming the language change deletes the English folder at once, before the new
        // transfer; the second confirmation then starts the download.
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        assertFalse(new File(english.getPathOnDeviceStorage()).exists());
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        // The German row's progress holds at 99 while its unzip waits in tasks; after the unzip it
        // is marked downloaded.
        waitUntil(() -> !tasks.isEmpty() && storedManual("01", "DE").getDownloadProgress() == 99);
        unzip();
        waitUntil(() -> Manual.ManualStatus.downloaded.toString().equals(storedManual("01", "DE").getStatus()));
        assertTrue(new File(storedManual("01", "DE").getPathOnDeviceStorage() + "lum.json").isFile());
        assertEquals(Manual.ManualStatus.toDownload.toString(), manual(english.getId()).getStatus());
    }

    @Test
    public void job7_openingADownloadedManualOnAPhone() throws Exception {
        Manual manual = openManual();
        // The reader is started through the application context, so the next started activity is
        // read from the application's shadow, not the screen's.
        Intent reader = shadowOf(app()).getNextStartedActivity();
        assertEquals(ParagraphSelectorActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("Use and maintenance", reader.getStringExtra("manualName"));
        // Opening a manual also fills OpenManualSingleton with that manual and LumSingleton with
        // its loaded content.
        assertEquals(manual.getId(), OpenManualSingleton.openManualSingleton.getOpenManual().getId());
        assertEquals("DOC-UM", LumSingleton.selectedLum.getLum().getDocId());
    }

    @Test
    public void job8_videosForTheVehiclesType() throws Exception {
        DownloadManualActivity screen = open(VIN, lookup(VIN));
        RecyclerView videos = tiles(screen, R.id.video_recycler_view);
        // The lookup's vehicle gets two videos; the first row must match the first entry of the
        // "light" list in the bundled videoJSON.json.
        assertEquals(2, videos.getAdapter().getItemCount());
        org.json.JSONObject video = new org.json.JSONObject(new String(Files.readAllBytes(new File("src/main/assets/videoJSON.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("light").getJSONObject(0);
        assertEquals(video.getString("title"), text(videos.getChildAt(0), R.id.video_title));
        videos.getChildAt(0).findViewById(R.id.video_tile).performClick();
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // Builds the player from the captured intent to check its title and that it loads the
        // video's url with "?autoplay=1".
        VideoPlayerActivity page = Robolectric.buildActivity(VideoPlayerActivity.class, player).setup().get();
        assertEquals("Videos", page.getSupportActionBar().getTitle());
        assertTrue(shadowOf((WebView) page.findViewById(R.id.video_player_webview)).getLastLoadedUrl().contains(video.getString("url") + "?autoplay=1"));

        // Offline, tapping a video starts nothing and shows the offline error dialog instead.
        network(-1);
        screen = open(VIN, lookup(VIN));
        videos = tiles(screen, R.id.video_recycler_view);
        videos.getChildAt(0).findViewById(R.id.video_tile).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(app().getString(R.string.error_download_offline), message(ShadowDialog.getLatestDialog()));
    }

    /** VideoAdapter: a row bound to another video, here offline, gets no thumbnail of the video it showed before. */
    @Test
    public void aReusedVideoRowKeepsNoThumbnailOfItsEarlierVideo() throws Exception {
        RecyclerView videos = tiles(open(VIN, lookup(VIN)), R.id.video_recycler_view);
        VideoAdapter adapter = (VideoAdapter) videos.getAdapter();
        VideoAdapter.ViewHolder row = (VideoAdapter.ViewHolder) videos.getChildViewHolder(videos.getChildAt(0));
        // Binding row 0 while online queues its thumbnail load in tasks; the row is then bound to
        // position 1 while offline.
        adapter.onBindViewHolder(row, 0);
        network(-1);
        adapter.onBindViewHolder(row, 1);
        android.graphics.drawable.Drawable play = row.mVideoImage.getDrawable();
        // The queued loads run only after the rebinding; the identity check shows the offline
        // drawable was not replaced by the thumbnail of the earlier video.
        new ArrayList<>(tasks).forEach(Runnable::run);
        frames();
        assertTrue(play == row.mVideoImage.getDrawable());
    }

    @Test
    public void job9_closeAndBack() throws Exception {
        DownloadManualActivity screen = open(VIN, lookup(VIN));
        // A screen opened from the search with nothing downloaded just finishes on back and starts
        // no other screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        download(open(VIN, lookup(VIN)), 0);
        screen = openStored(VIN);
        // A stored vehicle with a downloaded manual shows the close button in place of the action
        // bar.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.close_vehicle).getVisibility());
        assertFalse(screen.getSupportActionBar().isShowing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Back from it starts MainActivity as a new, cleared task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }

    // ---- the rules they rest on

    @Test
    public void aDownloadNeedsAConnectionAndCellularOnlyWhenAllowed() throws Exception {
        // No active network: the download button shows the offline error.
        network(-1);
        DownloadManualActivity screen = open(VIN, lookup(VIN));
        expand(screen, R.id.download_recycler_view, 0).findViewById(R.id.download_button).performClick();
        assertEquals(app().getString(R.string.error_download_offline), message(ShadowDialog.getLatestDialog()));

        network(ConnectivityManager.TYPE_MOBILE);
        // On cellular with downloadOnCellularEnabled false, the button shows a warning first.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("downloadOnCellularEnabled", false).commit();
        View tile = tiles(screen, R.id.download_recycler_view).getChildAt(0);
        tile.findViewById(R.id.download_button).performClick();
        assertEquals(app().getString(R.string.download_on_cellular_disabled), message(ShadowDialog.getLatestDialog()));
        Dialog warning = ShadowDialog.getLatestDialog();
        press(warning, Dialog.BUTTON_NEGATIVE);
        // The negative button opens no further dialog, so the warning is still the latest one.
        assertEquals(warning, ShadowDialog.getLatestDialog());
        tile.findViewById(R.id.download_button).performClick();
        // Confirming the warning goes on to the electronic-book notice.
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.electronic_book_alert_2), message(ShadowDialog.getLatestDialog()));

        // With the setting enabled, cellular goes straight to the notice and the download
        // completes.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("downloadOnCellularEnabled", true).commit();
        tile.findViewById(R.id.download_button).performClick();
        assertEquals(app().getString(R.string.electronic_book_alert_2), message(ShadowDialog.getLatestDialog()));
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        unzip();
        waitUntil(() -> Manual.ManualStatus.downloaded.toString().equals(storedManual("01", "EN").getStatus()));
    }

    @Test
    public void theElectronicBookNoticeDependsOnTheVehicleAndTheManual() throws Exception {
        Vehicle catalogue = new Vehicle();
        catalogue.setVirtualVin(VIN);
        // A selected catalogue vehicle makes the notice alert_1 instead of alert_2.
        SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(catalogue);
        DownloadManualActivity screen = open(VIN, lookup(VIN));
        expand(screen, R.id.download_recycler_view, 0).findViewById(R.id.download_button).performClick();
        assertEquals(app().getString(R.string.electronic_book_alert_1), message(ShadowDialog.getLatestDialog()));

        // A manual the factory provides for a vehicle with its VIN needs no notice.
        SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(null);
        // The replace matches this exact spacing in the lookup file; if the file were formatted
        // differently, the text would stay unchanged and a notice would still appear.
        screen = open(VIN, lookup(VIN).replace("\"provideByManufacturing\": false", "\"provideByManufacturing\": true"));
        expand(screen, R.id.download_recycler_view, 0).findViewById(R.id.download_button).performClick();
        // No notice appears, so the latest dialog is the progress dialog of the download that has
        // started.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        unzip();
        waitUntil(() -> Manual.ManualStatus.downloaded.toString().equals(storedManual("01", "EN").getStatus()));
    }

    @Test
    public void aFailedDownloadResetsTheManualAndItsTile() throws Exception {
        DownloadManualActivity screen = open(VIN, lookup(VIN));
        // The download address points at a zip the backend does not have, so the transfer fails.
        backend().answer("/manuals/path", "{\"path\":\"" + backend().baseUrl() + "/files/missing.zip\"}");
        startDownload(screen, 0);
        waitUntil(() -> storedManual("01", "EN") != null && DownloadManager.getRequestForManual(storedManual("01", "EN"), null) == null);
        frames();
        assertEquals(Manual.ManualStatus.toDownload.toString(), storedManual("01", "EN").getStatus());
        assertEquals(View.GONE, tiles(screen, R.id.download_recycler_view).getChildAt(0).findViewById(R.id.percentage_label).getVisibility());

        // No download address: an error, and the tile is back.
        backend().answer("/manuals/path", "{}");
        startDownload(screen, 1);
        waitUntil(() -> app().getString(R.string.error_connection).equals(message(ShadowDialog.getLatestDialog())));
        frames();
        assertNotNull(((ImageView) tiles(screen, R.id.download_recycler_view).getChildAt(1).findViewById(R.id.kebab)).getDrawable());
    }

    /** DownloadManualFragment cannot read the lookup's answer: an error, and the screen closes instead of building on no data. */
    @Test
    public void anUnreadableAnswerClosesTheScreenWithAnError() throws Exception {
        // The first 200 characters cut the JSON short, so it cannot be parsed.
        DownloadedLumsString.lumsStringSingleton.setLumsString(lookup(VIN).substring(0, 200));
        // Only create() runs, not setup(): the screen must already be finishing by then, with the
        // error shown as a toast.
        DownloadManualActivity screen = Robolectric.buildActivity(DownloadManualActivity.class, new Intent(app(), DownloadManualActivity.class)
                .putExtra("responseType", "String").putExtra("vin", VIN).putExtra("fromAddNewVehicles", true)).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(app().getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
    }

    /** While the zip is unpacked the cancel stops no transfer: the tap resets the stored manual, and the unpacking keeps it so. */
    @Test
    public void cancellingWhileTheZipIsUnpackedResetsTheStoredManual() throws Exception {
        DownloadManualActivity screen = open(VIN, lookup(VIN));
        startDownload(screen, 0);
        // Once tasks is not empty the transfer has ended and the unzip is queued, so the cancel
        // falls in the unpacking phase.
        waitUntil(() -> !tasks.isEmpty());
        frames();
        tiles(screen, R.id.download_recycler_view).getChildAt(0).findViewById(R.id.kebab).performClick();
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        frames();
        assertEquals(Manual.ManualStatus.toDownload.toString(), storedManual("01", "EN").getStatus());
        assertEquals(View.GONE, tiles(screen, R.id.download_recycler_view).getChildAt(0).findViewById(R.id.percentage_label).getVisibility());

        // The unpacking that ends afterwards leaves it to be downloaded.
        new ArrayList<>(tasks).forEach(Runnable::run);
        tasks.clear();
        frames();
        assertEquals(Manual.ManualStatus.toDownload.toString(), storedManual("01", "EN").getStatus());
    }

    @Test
    public void aDownloadLeftRunningByAnEndedProcessIsResetOnOpening() throws Exception {
        Manual manual = download(open(VIN, lookup(VIN)), 0);
        // Marks a downloaded manual as downloading at 40% directly in Realm, as a process that
        // ended mid-transfer would leave it; no request exists for it here.
        Realm realm = open(RealmType.USER);
        realm.beginTransaction();
        Manual stored = realm.where(Manual.class).equalTo("id", manual.getId()).findFirst();
        stored.setStatus(Manual.ManualStatus.downloading);
        stored.setDownloadProgress(40);
        realm.commitTransaction();
        realm.close();
        DownloadManualActivity screen = openStored(VIN);
        assertEquals(Manual.ManualStatus.toDownload.toString(), manual(manual.getId()).getStatus());
        assertEquals(View.GONE, tiles(screen, R.id.download_recycler_view).getChildAt(0).findViewById(R.id.percentage_label).getVisibility());
    }

    /** The stored manual that is outdated points the new one at itself, and the update replaces it. */
    @Test
    public void updatingAManualReplacesTheOutdatedVersion() throws Exception {
        Manual old = download(open(VIN, lookup(VIN)), 0);
        // A marker file in the old folder; its absence after the update shows the folder was
        // emptied before unpacking.
        new File(old.getPathOnDeviceStorage(), "old.txt").createNewFile();
        // Raising the version from "2" to "3" in the answer (exact spacing, as in the notice test)
        // makes the stored manual outdated.
        DownloadManualActivity screen = open(VIN, lookup(VIN).replace("\"version\": \"2\"", "\"version\": \"3\""));
        View tile = tiles(screen, R.id.my_download_recycler_view).getChildAt(0);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.update_available_layout).getVisibility());
        tile.findViewById(R.id.kebab).performClick();
        frames();
        assertEquals("Update", text(tile, R.id.download_button));
        tile.findViewById(R.id.download_button).performClick();
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        // Same pattern as the language switch: progress holds at 99 until the queued unzip runs.
        waitUntil(() -> !tasks.isEmpty() && manual(old.getId()).getDownloadProgress() == 99);
        unzip();
        waitUntil(() -> Manual.ManualStatus.downloaded.toString().equals(manual(old.getId()).getStatus()));
        // The update keeps the row's id and only raises its version.
        assertEquals("3", manual(old.getId()).getVersion());
        assertFalse(new File(old.getPathOnDeviceStorage(), "old.txt").exists());
        assertTrue(new File(old.getPathOnDeviceStorage(), "lum.json").isFile());
        Realm realm = open(RealmType.USER);
        // Exactly one EN row with this pubNumber remains, so the update added no duplicate.
        assertEquals(1, realm.where(Manual.class).equalTo("pubNumber", old.getPubNumber()).equalTo("language", "EN").findAll().size());
        realm.close();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land")
    public void aTabletOpensTheLandscapeReader() throws Exception {
        openManual();
        assertEquals(LumActivityLandscape.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backFromAScreenAnotherAppOpenedLandsOnTheStart() throws Exception {
        SelectedVehicleSingleton.selectedVehicleSingleton.setComingFromAnotherApp(true);
        DownloadManualActivity screen = open(VIN, lookup(VIN));
        screen.onBackPressed();
        Intent start = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddVehicleActivity.class.getName(), start.getComponent().getClassName());
        // Back from a screen another app opened, with nothing downloaded, goes to
        // AddVehicleActivity with fromInit set and clears the flag.
        assertTrue(start.getBooleanExtra("fromInit", false));
        assertFalse(SelectedVehicleSingleton.selectedVehicleSingleton.getComingFromAnotherApp());

        // After a download, the same flag sends back to MainActivity.
        download(screen = open(VIN, lookup(VIN)), 0);
        SelectedVehicleSingleton.selectedVehicleSingleton.setComingFromAnotherApp(true);
        screen.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** A folder entry, a file in a folder with no entry of its own, and a broken archive. */
    @Test
    public void unzippingPutsEachFileInItsFolderAndReportsABrokenArchive() throws Exception {
        File zip = new File(app().getFilesDir(), "zips/m.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An explicit folder entry "img/", a file inside it, a file under "video/" with no
            // folder entry of its own, and a top-level file.
            out.putNextEntry(new ZipEntry("img/"));
            out.putNextEntry(new ZipEntry("img/figure.png"));
            out.write(1);
            out.putNextEntry(new ZipEntry("video/clip.mp4"));
            byte[] clip = new byte[4096];
            // Seeded Random, so the 4096 clip bytes are the same on every run.
            new Random(1).nextBytes(clip);
            out.write(clip);
            out.putNextEntry(new ZipEntry("lum.json"));
            out.write('{');
        }
        byte[] whole = Files.readAllBytes(zip.toPath());
        File dest = new File(app().getFilesDir(), "manuals/m");
        assertEquals("done", unzip(zip, dest));
        assertTrue(new File(dest, "img/figure.png").isFile());
        assertTrue(new File(dest, "video/clip.mp4").isFile());
        assertTrue(new File(dest, "lum.json").isFile());
        // A successful unpacking deletes the archive.
        assertFalse(zip.exists());

        // The first half of the same archive bytes is written back, a broken zip that must end in
        // onError.
        Files.write(zip.toPath(), Arrays.copyOf(whole, whole.length / 2));
        assertEquals("error", unzip(zip, new File(app().getFilesDir(), "manuals/broken")));
    }

    private String unzip(File zip, File dest) {
        // One-element array, because the anonymous callback cannot assign to a local variable;
        // null means no callback yet.
        String[] result = new String[1];
        new DecompressionManager(app(), zip.getPath(), dest.getPath(), zip.getName(), new CustomCallback() {
            public void onSuccess(String message) {
            }

            public void onSuccess() {
                result[0] = "done";
            }

            public void onError(String message) {
                result[0] = "error";
            }
        }).execute();
        unzip();
        waitUntil(() -> result[0] != null);
        return result[0];
    }

    // ---- helpers

    private static String lookup(String vin) throws IOException {
        // Reads the lookup answer for a VIN as UTF-8 text from the stub data folder.
        return new String(Files.readAllBytes(new File("stubs/host/data/vehicles/" + vin + ".json").toPath()), StandardCharsets.UTF_8);
    }

    /** As the VIN search opens the screen with the backend's answer. */
    private DownloadManualActivity open(String vin, String lookup) {
        // The screen reads the answer from this singleton when responseType is "String", as the
        // unreadable-answer test shows.
        DownloadedLumsString.lumsStringSingleton.setLumsString(lookup);
        return show(new Intent(app(), DownloadManualActivity.class).putExtra("responseType", "String").putExtra("vin", vin)
                .putExtra("fromAddNewVehicles", true).putExtra("fromSearchForVin", true));
    }

    /** As the home screen opens a stored vehicle. */
    private DownloadManualActivity openStored(String virtualVin) {
        Realm realm = open(RealmType.USER);
        // The stored vehicle becomes the selected one, and the screen is opened with responseType
        // "Vehicle".
        SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(realm.where(Vehicle.class).equalTo("virtualVin", virtualVin).findFirst());
        realm.close();
        return show(new Intent(app(), DownloadManualActivity.class).putExtra("responseType", "Vehicle").putExtra("fromAddNewVehicles", false));
    }

    private DownloadManualActivity show(Intent intent) {
        // setup() runs create, start and resume together.
        DownloadManualActivity screen = Robolectric.buildActivity(DownloadManualActivity.class, intent).setup().get();
        frames();
        // Drops tasks queued while the screen was built, such as video thumbnails, so a later
        // unzip() does not run them.
        tasks.clear();
        return screen;
    }

    private static void frames() {
        // Advances the paused main looper by two seconds of clock, running posted and delayed work
        // such as animations and adapter updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void network(int type) {
        // A negative type means no active network; any other value is a connected network of that
        // type.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static RecyclerView tiles(Activity screen, int list) {
        return screen.findViewById(list);
    }

    private static RecyclerView flags(View tile) {
        return tile.findViewById(R.id.language_flag_recycler_view);
    }

    /**
     * Reads the group_name of each attached row, that is the rows laid out, not the adapter's full
     * count.
     */
    private static List<String> groupNames(Activity screen, int list) {
        List<String> names = new ArrayList<>();
        RecyclerView tiles = tiles(screen, list);
        for (int i = 0; i < tiles.getChildCount(); i++) names.add(text(tiles.getChildAt(i), R.id.group_name));
        return names;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * A dialog's body text lives under android.R.id.message in its decor view.
     */
    private static String message(Dialog dialog) {
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    private static String title(Dialog dialog) {
        return text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle);
    }

    private static void press(Dialog dialog, int button) {
        // Screens use both the AndroidX and the platform AlertDialog, so the button is looked up
        // on whichever class the dialog is.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        // Runs the work the click posted, so the next dialog exists before the caller reads
        // getLatestDialog().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View expand(Activity screen, int list, int position) {
        View tile = tiles(screen, list).getChildAt(position);
        // On the list to download, tile_info expands the tile to show its flags and download
        // button.
        tile.findViewById(R.id.tile_info).performClick();
        frames();
        return tile;
    }

    private static void tapFlag(View tile, int position) {
        // The flag list has to be scrolled first, because findViewHolderForAdapterPosition returns
        // null for a position that has no laid-out row.
        flags(tile).scrollToPosition(position);
        frames();
        flags(tile).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.language_flag).performClick();
        frames();
    }

    private static void startDownload(Activity screen, int position) {
        expand(screen, R.id.download_recycler_view, position).findViewById(R.id.download_button).performClick();
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
    }

    /** Downloads the manual of a tile of the other booklets in its preselected language. */
    private Manual download(Activity screen, int position) {
        startDownload(screen, position);
        // Waits for the transfer to finish and its unzip to be queued before running it.
        waitUntil(() -> !tasks.isEmpty());
        unzip();
        waitUntil(() -> {
            for (Manual manual : storedVehicle().getManuals()) {
                if (manual.getStatus().equals(Manual.ManualStatus.downloaded.toString())) return true;
            }
            return false;
        });
        // Returns the first downloaded row on the stored vehicle, or null if there is none.
        for (Manual manual : storedVehicle().getManuals()) {
            if (manual.getStatus().equals(Manual.ManualStatus.downloaded.toString())) return manual;
        }
        return null;
    }

    /** Runs the unzip the download handed to the background. */
    private void unzip() {
        waitUntil(() -> !tasks.isEmpty());
        // A snapshot is taken and the list cleared before running, so tasks added during the run
        // wait for the next call.
        List<Runnable> queued = new ArrayList<>(tasks);
        tasks.clear();
        queued.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Manual openManual() throws Exception {
        Manual manual = download(open(VIN, lookup(VIN)), 0);
        DownloadManualActivity screen = openStored(VIN);
        // Clears earlier starts so the next started activity read by the caller is the reader.
        shadowOf(app()).clearNextStartedActivities();
        tiles(screen, R.id.my_download_recycler_view).getChildAt(0).findViewById(R.id.tile_info).performClick();
        return manual;
    }

    private static Vehicle storedVehicle() {
        Realm realm = open(RealmType.USER);
        Vehicle vehicle = realm.where(Vehicle.class).equalTo("virtualVin", VIN).findFirst();
        // copyFromRealm detaches the object so it stays readable after the Realm closes; the
        // method gives null when no vehicle is stored.
        vehicle = vehicle == null ? null : realm.copyFromRealm(vehicle);
        realm.close();
        return vehicle;
    }

    private static Manual manual(String id) {
        Realm realm = open(RealmType.USER);
        // A detached copy, read afresh on every call so the waits see changes made on other
        // threads.
        Manual manual = realm.copyFromRealm(realm.where(Manual.class).equalTo("id", id).findFirst());
        realm.close();
        return manual;
    }

    /** The shown manual of the stored vehicle in this group and language. */
    private static Manual storedManual(String group, String language) {
        Vehicle vehicle = storedVehicle();
        if (vehicle != null) {
            for (Manual manual : vehicle.getManuals()) {
                // Several rows can share a group and language; only the one marked shown counts.
                if (manual.getGroupNumber().equals(group) && manual.getLanguage().equals(language) && manual.isShowManual()) return manual;
            }
        }
        return null;
    }

    private byte[] zipOf(String name) throws IOException {
        // Fetches a zip's bytes from the backend's /files/ path with OkHttp, for SlowZip to serve.
        return new OkHttpClient().newCall(new Request.Builder().url(backend().baseUrl() + "/files/" + name + ".zip").build()).execute().body().bytes();
    }

    /** Serves a manual's zip in two halves, the second once released, and is its download address. */
    private class SlowZip implements AutoCloseable {
        final byte[] zip;
        final CountDownLatch release = new CountDownLatch(1);
        final HttpServer server;

        SlowZip(byte[] zip) throws IOException {
            this.zip = zip;
            // Listens on the loopback address with port 0, so the system picks a free port.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                // The full length is declared up front, so the client expects the whole file while
                // only half has arrived.
                exchange.sendResponseHeaders(200, zip.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(zip, 0, half());
                    out.flush();
                    // Holds the transfer until release is counted down, for at most 20 seconds.
                    release.await(20, TimeUnit.SECONDS);
                    out.write(zip, half(), zip.length - half());
                } catch (InterruptedException | IOException e) {
                    // On interruption or a closed connection the exchange is closed, ending the
                    // transfer.
                    exchange.close();
                }
            });
            server.start();
            // Every later download address request returns this server; the context "/" answers
            // any path, including "/m.zip".
            backend().answer("/manuals/path", "{\"path\":\"http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/m.zip\"}");
        }

        int half() {
            // Integer division: a 1001-byte zip sends 500 bytes first and the remaining 501 after
            // the release.
            return zip.length / 2;
        }

        @Override
        public void close() {
            release.countDown();
            server.stop(0);
        }
    }
}
