/*
 * Robolectric tests of the manual reader on phone and tablet. openManual copies a sample manual
 * into a temporary folder, stores it on a vehicle of the user and resets the process-wide holders;
 * it must run before any reader activity is built. On the phone, ParagraphSelectorActivity shows a
 * contents tab and an A–Z tab and starts LumViewerActivity with paragraphIndexes {chapter,
 * paragraph} and the mode. Under the large landscape qualifiers, LumActivityLandscape shows the
 * same lists beside the page. The helpers shown and titles turn a screen into one short string, so
 * each expected state reads as one line.
 */
package com.draratia.iveco.easyguide.Activity.Reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.draratia.iveco.easyguide.Activity.Vehicles.DownloadManual.DownloadManualActivity;
import com.draratia.iveco.easyguide.AppTestCase;
import com.draratia.iveco.easyguide.Model.Bookmark;
import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.IndexesHolder.IndexesHolder;
import com.draratia.iveco.easyguide.Service.Lum.LumSingleton;
import com.draratia.iveco.easyguide.Service.OpenManualSingleton.OpenManualSingleton;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmList;
import stubs.BackendServer;

public class ReaderTest extends AppTestCase {

    /**
     * The sample manual (chapters Introduction: Welcome, Safety; Driving: Starting the engine,
     * (Brakes) parking brake, gear change; Maintenance: Tyres, Engine oil) stored downloaded on a
     * vehicle of the user, and opened as DownloadableManualsAdapter.openReader opens it.
     */
    public static Manual openManual() throws IOException {
        // Each call gets a fresh temporary folder. Only lum.json and its one image are copied from
        // the sample, keeping their places relative to the folder.
        Path folder = Files.createTempDirectory("UM");
        // A relative path, so it resolves against the directory the tests run in.
        Path sample = Paths.get("stubs/host/data/manuals/UM");
        Files.createDirectories(folder.resolve("img"));
        Files.copy(sample.resolve("lum.json"), folder.resolve("lum.json"));
        Files.copy(sample.resolve("img/figure.png"), folder.resolve("img/figure.png"));
        createUser();
        Manual manual = new Manual();
        manual.setId("UM-EN");
        manual.setName("Owner's manual");
        manual.setStatus(Manual.ManualStatus.downloaded);
        manual.setDownloadProgress(100);
        manual.setPathOnDeviceStorage(folder + File.separator);
        manual.setBookmarks(new RealmList<>());
        Vehicle vehicle = new Vehicle();
        vehicle.setProduct("Van");
        vehicle.setId("V1");
        vehicle.setVin("VIN0001");
        vehicle.setVirtualVin("VIN0001");
        vehicle.setTypeV("light");
        vehicle.setManuals(new RealmList<>(manual));
        Realm realm = open(RealmSettings.RealmType.USER);
        User user = new UserDataManager(realm).getUser();
        realm.beginTransaction();
        user.getDownloadedVehicles().add(vehicle);
        realm.commitTransaction();
        // The vehicle is read back from the user's stored list. The selected vehicle, the open
        // manual and the returned manual all come from it, so later assertions look at the stored
        // manual's bookmarks.
        Vehicle stored = user.getDownloadedVehicles().get(0);
        // The holder as a process starts with it (it outlives a test in the same process).
        IndexesHolder.indexesHolder.setCurrentMode("table_of_content");
        IndexesHolder.indexesHolder.setFilterActive(false);
        SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(stored);
        OpenManualSingleton.openManualSingleton.setOpenManual(stored.getManuals().get(0));
        IndexesHolder.indexesHolder.clearIndexes();
        // Called last, once the open manual and the cleared indexes are in place, with the
        // manual's folder and the lum.json file name.
        LumSingleton.createLumFromPath(manual.getPathOnDeviceStorage(), "lum.json", app());
        return stored.getManuals().get(0);
    }

    static void idle() {
        // Runs everything queued on the main looper, so posted view and page updates land before a
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String page(WebView webView) {
        // The readers fill the WebView with loadDataWithBaseURL; this returns the HTML of the
        // latest such call.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Taps the row showing the text in the list. */
    static void tap(ExpandableListView list, String text) {
        // The tap goes through performItemClick with the row's flat position and id, so the list's
        // own group and child handling runs. Tapping a chapter expands it, and tapping a paragraph
        // opens it.
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The list of the tab in the given mode ("table_of_content" or "az"). */
    static ExpandableListView list(FragmentActivity activity, String mode) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Each tab's fragment carries its mode in its arguments. The first match wins, and a
            // missing tab fails the test with the mode named.
            if (mode.equals(fragment.getArguments().getString("mode"))) {
                return fragment.getView().findViewById(R.id.accordion);
            }
        }
        throw new AssertionError("no tab " + mode);
    }

    @Test
    public void phoneOpensTheContentsAndAParagraphInTheReader() throws Exception {
        openManual();
        ParagraphSelectorActivity selector = Robolectric.buildActivity(ParagraphSelectorActivity.class).setup().get();
        idle();
        assertEquals("Owner's manual", ((TextView) selector.findViewById(R.id.toolbar_title)).getText().toString());
        TabLayout tabs = selector.findViewById(R.id.tab_layout);
        assertEquals("Contents", tabs.getTabAt(0).getText().toString());
        assertEquals("A–Z", tabs.getTabAt(1).getText().toString());

        ExpandableListView contents = list(selector, "table_of_content");
        // Three chapters: Introduction, Driving and Maintenance.
        assertEquals(3, contents.getExpandableListAdapter().getGroupCount());
        tap(contents, "Driving");
        // Tapping "Driving" first expands it so its paragraph rows exist. "gear change" is its
        // third paragraph, hence {1, 2}.
        tap(contents, "gear change");
        Intent reader = shadowOf(selector).getNextStartedActivity();
        assertEquals(LumViewerActivity.class.getName(), reader.getComponent().getClassName());
        assertArrayEquals(new int[]{1, 2}, reader.getIntArrayExtra("paragraphIndexes"));

        tabs.getTabAt(1).select();
        idle();
        ExpandableListView az = list(selector, "az");
        // The A–Z index groups paragraphs by first letter, and its first group is B.
        assertEquals("B", az.getExpandableListAdapter().getGroup(0));
        tap(az, "Engine oil");
        reader = shadowOf(selector).getNextStartedActivity();
        // An A–Z pick still sends the manual's own indexes, here Maintenance's second paragraph
        // {2, 1}, with the mode set to "az".
        assertArrayEquals(new int[]{2, 1}, reader.getIntArrayExtra("paragraphIndexes"));
        assertEquals("az", reader.getStringExtra("mode"));

        LumViewerActivity viewer = Robolectric.buildActivity(LumViewerActivity.class, reader).setup().get();
        idle();
        // The reader's toolbar shows the paragraph as its title and the paragraph's chapter as the
        // smaller title.
        assertEquals("Engine oil", ((TextView) viewer.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Maintenance", ((TextView) viewer.findViewById(R.id.toolbar_manual_title)).getText().toString());
        assertTrue(page(viewer.findViewById(R.id.readerwebview)).contains("<h2>Engine oil</h2>"));

        // Up leaves the contents.
        shadowOf(selector).clickMenuItem(android.R.id.home);
        assertTrue(selector.isFinishing());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land")
    public void tabletShowsTheContentsBesideTheCurrentParagraph() throws Exception {
        openManual();
        LumActivityLandscape reader = Robolectric.buildActivity(LumActivityLandscape.class).setup().get();
        idle();
        assertEquals("Owner's manual", reader.getSupportActionBar().getTitle().toString());
        WebView webView = reader.findViewById(R.id.readerwebview);
        // Built with no intent, the tablet opens the first paragraph, Welcome at {0, 0}.
        assertTrue(page(webView).contains("<h2>Welcome</h2>"));
        // With this base URL, relative links in the page resolve inside the copied manual folder.
        assertEquals("file://" + OpenManualSingleton.openManualSingleton.getOpenManual().getPathOnDeviceStorage(), shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);

        // Expand, then pick: the page and both titles change within the same activity.
        tap(list(reader, "table_of_content"), "Maintenance");
        tap(list(reader, "table_of_content"), "Tyres");
        assertTrue(page(webView).contains("<h2>Tyres</h2>"));
        assertEquals("Tyres", ((TextView) reader.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Maintenance", ((TextView) reader.findViewById(R.id.toolbar_manual_title)).getText().toString());
    }

    static void click(Activity activity, int id) {
        // performClick, then idle, so whatever the click posted has run before the caller checks.
        activity.findViewById(id).performClick();
        idle();
    }

    /** The toolbar's two titles and whether each arrow (back chapter, back paragraph, next paragraph, next chapter) is on. */
    static String shown(Activity reader) {
        // Each arrow must be enabled exactly when it has no colour filter, so a disabled arrow is
        // always drawn greyed. For example, "Safety / Introduction ->>>" marks an enabled arrow
        // with '>' and a disabled one with '-', in the order back chapter, back paragraph, next
        // paragraph, next chapter.
        StringBuilder arrows = new StringBuilder();
        for (int id : new int[]{R.id.prev_chapter_button, R.id.prev_paragraph_button, R.id.next_paragraph_button, R.id.next_chapter_button}) {
            ImageButton arrow = reader.findViewById(id);
            assertEquals(arrow.isEnabled(), arrow.getColorFilter() == null);
            arrows.append(arrow.isEnabled() ? '>' : '-');
        }
        return ((TextView) reader.findViewById(R.id.toolbar_title)).getText() + " / " + ((TextView) reader.findViewById(R.id.toolbar_manual_title)).getText() + " " + arrows;
    }

    static Intent readerAt(int chapter, int paragraph) {
        // The same extras the contents tab sends, so the phone reader can be opened directly at
        // any paragraph.
        return new Intent(app(), LumViewerActivity.class).putExtra("paragraphIndexes", new int[]{chapter, paragraph}).putExtra("mode", "table_of_content");
    }

    @Test
    public void readerShowsThePageWithItsLinksMovesByArrowsAndZooms() throws Exception {
        Manual manual = openManual();
        LumViewerActivity reader = Robolectric.buildActivity(LumViewerActivity.class, readerAt(0, 1)).setup().get();
        idle();
        WebView webView = reader.findViewById(R.id.readerwebview);
        assertEquals("file://" + manual.getPathOnDeviceStorage(), shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        String page = page(webView);
        // The page wraps the paragraph in an HTML shell with images capped to the page width. It
        // ends with links to the next paragraph and next chapter that call Android.next.
        assertTrue(page.startsWith("<html><head><style>img{max-width:100%}</style></head><body><h2>Safety</h2>"));
        assertTrue(page.contains("<img src=\"file:///android_res/drawable/nextparagraph.png\" style=\"height: 0.7em; width: 0.5em;\"/> Next paragraph"));
        // At Safety, Introduction's last paragraph, the next paragraph is Driving's Starting the
        // engine. So next(1) moves by a paragraph and next(0) by a chapter, whose next here is
        // Driving.
        assertTrue(page.contains("onclick=\"next(1)\">\t\tStarting the engine</div>"));
        assertTrue(page.contains("<img src=\"file:///android_res/drawable/nextchapter.png\" style=\"height: 0.7em; width: 0.7em;\"/> Next chapter"));
        assertTrue(page.contains("onclick=\"next(0)\">\t\tDriving</div>"));
        assertTrue(page.endsWith("Android.next(chapOrPar);\n\t};\n</script></body></html>"));
        // At {0, 1} only the back-chapter arrow is off, as there is no chapter before
        // Introduction.
        assertEquals("Safety / Introduction ->>>", shown(reader));

        click(reader, R.id.prev_paragraph_button);
        assertEquals("Welcome / Introduction -->>", shown(reader));
        // The page's own link to the next chapter.
        ((LumViewerActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android")).next(0);
        idle();
        // The back-paragraph arrow is on at {1, 0}, because it can step into the previous
        // chapter's last paragraph.
        assertEquals("Starting the engine / Driving >>>>", shown(reader));
        click(reader, R.id.next_chapter_button);
        assertEquals("Tyres / Maintenance >>>-", shown(reader));
        click(reader, R.id.next_paragraph_button);
        // At Engine oil {2, 1}, the last paragraph of the last chapter, both forward arrows go off
        // and the page drops both forward links.
        assertEquals("Engine oil / Maintenance >>--", shown(reader));
        assertFalse(page(webView).contains("Next paragraph"));
        assertFalse(page(webView).contains("Next chapter"));
        click(reader, R.id.prev_paragraph_button);
        click(reader, R.id.prev_paragraph_button);
        // Two steps back from {2, 1} go to Tyres {2, 0} and then cross into Driving's last
        // paragraph, {1, 2}.
        assertEquals("gear change / Driving >>>>", shown(reader));
        click(reader, R.id.prev_chapter_button);
        // Back chapter from {1, 2} lands on the first paragraph of Introduction, not its last.
        assertEquals("Welcome / Introduction -->>", shown(reader));

        Button zoomIn = reader.findViewById(R.id.zoom_in);
        Button zoomOut = reader.findViewById(R.id.zoom_out);
        int grey = ContextCompat.getColor(reader, R.color.grayPrimary);
        int accent = ContextCompat.getColor(reader, R.color.colorAccent);
        assertEquals(100, webView.getSettings().getTextZoom());
        // Each zoom-in adds 10, up to 130. At 130 the zoom-in button turns grey and a further tap
        // keeps 130, while zoom-out stays in the accent colour. Zooming out mirrors this down to
        // 100.
        for (int zoom : new int[]{110, 120, 130, 130}) {
            zoomIn.performClick();
            assertEquals(zoom, webView.getSettings().getTextZoom());
            assertEquals(zoom == 130 ? grey : accent, zoomIn.getCurrentTextColor());
            assertEquals(accent, zoomOut.getCurrentTextColor());
        }
        for (int zoom : new int[]{120, 110, 100, 100}) {
            zoomOut.performClick();
            assertEquals(zoom, webView.getSettings().getTextZoom());
            assertEquals(zoom == 100 ? grey : accent, zoomOut.getCurrentTextColor());
            assertEquals(accent, zoomIn.getCurrentTextColor());
        }
    }

    @Test
    public void searchKeepsTheMatchingTitlesOnThePhoneAndTheTablet() throws Exception {
        openManual();
        ParagraphSelectorActivity selector = Robolectric.buildActivity(ParagraphSelectorActivity.class).setup().get();
        idle();
        ((SearchView) selector.findViewById(R.id.search_bar)).setQuery("ENGINE", false);
        idle();
        assertEquals("Driving[Starting the engine] Maintenance[Engine oil]", titles(list(selector, "table_of_content")));
        assertEquals("E[Engine oil] S[Starting the engine]", titles(list(selector, "az")));
        tap(list(selector, "table_of_content"), "Engine oil");
        // The filtered lists still send the manual's own indexes: Engine oil stays {2, 1} and
        // Starting the engine {1, 0}.
        assertArrayEquals(new int[]{2, 1}, shadowOf(selector).getNextStartedActivity().getIntArrayExtra("paragraphIndexes"));
        tap(list(selector, "az"), "Starting the engine");
        assertArrayEquals(new int[]{1, 0}, shadowOf(selector).getNextStartedActivity().getIntArrayExtra("paragraphIndexes"));
        // A chapter whose title matches keeps all its paragraphs.
        ((SearchView) selector.findViewById(R.id.search_bar)).setQuery("mainten", false);
        idle();
        assertEquals("Maintenance[Tyres, Engine oil]", titles(list(selector, "table_of_content")));
        // Chapter titles are not in the A–Z index, so a query matching only "Maintenance" leaves
        // that index empty.
        assertEquals("", titles(list(selector, "az")));

        // Switches the configuration mid-test, so the landscape activity built next gets the
        // tablet layout.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-large-land");
        LumActivityLandscape reader = Robolectric.buildActivity(LumActivityLandscape.class).setup().get();
        idle();
        ((SearchView) reader.findViewById(R.id.search_bar)).setQuery("oil", false);
        idle();
        assertEquals("Maintenance[Engine oil]", titles(list(reader, "table_of_content")));
        assertEquals("E[Engine oil]", titles(list(reader, "az")));
        // Filtering the lists leaves the page on its current paragraph, Welcome.
        assertTrue(page(reader.findViewById(R.id.readerwebview)).contains("<h2>Welcome</h2>"));
        tap(list(reader, "table_of_content"), "Engine oil");
        assertTrue(page(reader.findViewById(R.id.readerwebview)).contains("<h2>Engine oil</h2>"));
        ((SearchView) reader.findViewById(R.id.search_bar)).setQuery("", false);
        idle();
        assertEquals(3, list(reader, "table_of_content").getExpandableListAdapter().getGroupCount());
        // Clearing the query brings back all three chapters and keeps the paragraph picked while
        // filtered.
        assertTrue(page(reader.findViewById(R.id.readerwebview)).contains("<h2>Engine oil</h2>"));
    }

    /** The groups and children a list shows, e.g. "Driving[Starting the engine] Maintenance[Engine oil]". */
    static String titles(ExpandableListView list) {
        // Each group's label is followed by its children in brackets, as List.toString prints
        // them. Groups are separated by spaces, and a list with no groups gives "".
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder shown = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            List<String> children = new ArrayList<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                children.add((String) adapter.getChild(g, c));
            }
            shown.append(g > 0 ? " " : "").append(adapter.getGroup(g)).append(children);
        }
        return shown.toString();
    }

    @Test
    public void theShownParagraphIsBookmarkedAndRemovedAgain() throws Exception {
        // The stub backend records each user body sent; each of the two toggles below produces one
        // body.
        BackendServer server = backend();
        Manual manual = openManual();
        LumViewerActivity reader = Robolectric.buildActivity(LumViewerActivity.class, readerAt(1, 2)).setup().get();
        idle();
        ImageView handler = reader.findViewById(R.id.bookmark_handler);
        // getCreatedFromResId tells which drawable resource the bookmark icon currently shows.
        assertEquals(R.drawable.bookmark_off, shadowOf(handler.getDrawable()).getCreatedFromResId());
        click(reader, R.id.bookmark_handler);
        assertEquals(1, manual.getBookmarks().size());
        Bookmark bookmark = manual.getBookmarks().get(0);
        // The bookmark keeps the paragraph's indexes and both titles, here {1, 2}, Driving and
        // gear change.
        assertEquals(Arrays.asList(1, 2), bookmark.getIndexes());
        assertEquals("Driving", bookmark.getChapterName());
        assertEquals("gear change", bookmark.getParagraphName());
        assertEquals(R.drawable.bookmark_on, shadowOf(handler.getDrawable()).getCreatedFromResId());
        waitUntil(() -> server.users().size() == 1);
        // The body carries the bookmark as JSON with the same fields; the body sent after removal
        // no longer mentions it.
        assertTrue(server.users().get(0).contains("{\"chapterName\":\"Driving\",\"paragraphName\":\"gear change\",\"indexes\":[1,2]}"));

        click(reader, R.id.bookmark_handler);
        assertEquals(0, manual.getBookmarks().size());
        assertEquals(R.drawable.bookmark_off, shadowOf(handler.getDrawable()).getCreatedFromResId());
        waitUntil(() -> server.users().size() == 2);
        assertFalse(server.users().get(1).contains("gear change"));
    }

    // The rules the jobs rest on.

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land")
    public void aTabletAZPickIsMarkedInTheAZIndexAndKeptThroughASearch() throws Exception {
        openManual();
        LumActivityLandscape reader = Robolectric.buildActivity(LumActivityLandscape.class).setup().get();
        idle();
        ((TabLayout) reader.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        tap(list(reader, "az"), "Tyres");
        // Tyres is bold in the A–Z index after being picked there. A later search for "oil"
        // filters the lists, but the page stays on Tyres.
        assertEquals(Typeface.BOLD, row(list(reader, "az"), "Tyres").getTypeface().getStyle());
        ((SearchView) reader.findViewById(R.id.search_bar)).setQuery("oil", false);
        idle();
        assertTrue(page(reader.findViewById(R.id.readerwebview)).contains("<h2>Tyres</h2>"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land")
    public void aManualOpenedFromItsScreenStartsAtItsFirstParagraph() throws Exception {
        Manual manual = openManual();
        LumActivityLandscape reader = Robolectric.buildActivity(LumActivityLandscape.class).setup().get();
        idle();
        // From Welcome, two next-chapter steps reach Tyres {2, 0}, and a next-paragraph step
        // reaches Engine oil {2, 1}.
        click(reader, R.id.next_chapter_button);
        click(reader, R.id.next_chapter_button);
        click(reader, R.id.next_paragraph_button);
        assertEquals("Engine oil / Maintenance >>--", shown(reader));
        ArrayList<View> close = new ArrayList<>();
        // The close control is found by its content description, "Close".
        reader.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        assertTrue(reader.isFinishing());

        Realm realm = open(RealmSettings.RealmType.USER);
        realm.beginTransaction();
        // The stored manual gets a group, a language and its flags in one transaction before the
        // download screen is built for the vehicle holding it.
        manual.setGroupNumber("1");
        manual.setIsPresent(true);
        manual.setShowManual(true);
        manual.setLanguage("en");
        manual.setLanguageName("English");
        realm.commitTransaction();
        // copyFromRealm gives the selected vehicle as a detached copy of the stored one.
        SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(realm.copyFromRealm(manual.getVehicle()));
        DownloadManualActivity screen = Robolectric.buildActivity(DownloadManualActivity.class,
                new Intent().putExtra("responseType", "Vehicle").putExtra("fromAddNewVehicles", false)).setup().get();
        idle();
        ((RecyclerView) screen.findViewById(R.id.my_download_recycler_view)).getChildAt(0).findViewById(R.id.download_button).performClick();
        // The intent started by the first row's button opens the tablet reader. It starts at
        // Welcome, although the last reading stopped at Engine oil.
        reader = Robolectric.buildActivity(LumActivityLandscape.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Welcome / Introduction -->>", shown(reader));
    }

    @Test
    public void removingABookmarkRemovesEveryCopyOfIt() throws Exception {
        Manual manual = openManual();
        Realm realm = open(RealmSettings.RealmType.USER);
        realm.beginTransaction();
        // Five bookmarks, including two copies each of {1, 2} and {2, 0}.
        for (int[] indexes : new int[][]{{0, 0}, {1, 2}, {1, 2}, {2, 0}, {2, 0}}) {
            Bookmark bookmark = new Bookmark();
            bookmark.setIndexes(new RealmList<>(indexes[0], indexes[1]));
            manual.getBookmarks().add(bookmark);
        }
        realm.commitTransaction();
        LumViewerActivity phone = Robolectric.buildActivity(LumViewerActivity.class, readerAt(1, 2)).setup().get();
        idle();
        // At {1, 2}, an already bookmarked paragraph, the tap removes rather than adds, and it
        // takes both copies: 5 becomes 3.
        click(phone, R.id.bookmark_handler);
        assertEquals(3, manual.getBookmarks().size());

        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-large-land");
        LumActivityLandscape tablet = Robolectric.buildActivity(LumActivityLandscape.class).setup().get();
        idle();
        // The tablet starts at {0, 0}. Two next-chapter steps reach {2, 0}, whose two copies both
        // go, leaving only {0, 0}.
        click(tablet, R.id.next_chapter_button);
        click(tablet, R.id.next_chapter_button);
        click(tablet, R.id.bookmark_handler);
        assertEquals(1, manual.getBookmarks().size());
        assertEquals(Arrays.asList(0, 0), manual.getBookmarks().get(0).getIndexes());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land")
    public void theTabletZoomAndFullScreenButtonsAreWiredInItsLayout() throws Exception {
        openManual();
        LumActivityLandscape reader = Robolectric.buildActivity(LumActivityLandscape.class).setup().get();
        idle();
        WebView webView = reader.findViewById(R.id.readerwebview);
        click(reader, R.id.zoom_in);
        assertEquals(110, webView.getSettings().getTextZoom());
        click(reader, R.id.zoom_out);
        assertEquals(100, webView.getSettings().getTextZoom());
        assertEquals(ContextCompat.getColor(reader, R.color.grayPrimary), ((Button) reader.findViewById(R.id.zoom_out)).getCurrentTextColor());
        // expand_reader toggles the contents pane: the first tap hides it and the second shows it
        // again.
        click(reader, R.id.expand_reader);
        assertEquals(View.GONE, reader.findViewById(R.id.paragraph_selector).getVisibility());
        click(reader, R.id.expand_reader);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.paragraph_selector).getVisibility());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land")
    public void aTabletRecreatedBeforeAnyParagraphOpensTheFirstOne() throws Exception {
        openManual();
        Bundle state = new Bundle();
        // The saved state comes from an activity that was only created, never resumed, so no
        // paragraph had opened yet. The activity rebuilt from that state still opens Welcome.
        Robolectric.buildActivity(LumActivityLandscape.class).create().saveInstanceState(state);
        LumActivityLandscape reader = Robolectric.buildActivity(LumActivityLandscape.class).setup(state).get();
        idle();
        assertEquals("Welcome / Introduction -->>", shown(reader));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land")
    public void theTabletPageLinkMovesOnTheMainThread() throws Exception {
        openManual();
        LumActivityLandscape reader = Robolectric.buildActivity(LumActivityLandscape.class).setup().get();
        idle();
        Object bridge = shadowOf((WebView) reader.findViewById(R.id.readerwebview)).getJavascriptInterface("Android");
        // The bridge is called on a separate thread, as the WebView would call it. join waits for
        // the call, and idle then runs whatever it left on the main looper before the toolbar is
        // checked.
        Thread javaScript = new Thread(() -> ((LumActivityLandscape.WebAppInterface) bridge).next(0));
        javaScript.start();
        javaScript.join();
        idle();
        assertEquals("Starting the engine / Driving >>>>", shown(reader));
    }

    @Test
    public void theAZLettersJumpToTheirGroup() throws Exception {
        openManual();
        ParagraphSelectorActivity selector = Robolectric.buildActivity(ParagraphSelectorActivity.class).setup().get();
        ((TabLayout) selector.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        ExpandableListView az = list(selector, "az");
        // The letters down the side of the index, beside the list.
        ViewGroup strip = (ViewGroup) ((ViewGroup) az.getParent()).getChildAt(1);
        assertEquals(6, strip.getChildCount());
        View letter = strip.getChildAt(2);
        // Pressing the letter at index 2 shows "G" in a toast; releasing it scrolls the list.
        letter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("G", ShadowToast.getTextOfLatestToast());
        letter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        // Position 4 means the B and E groups, with one row under each, come before the G header,
        // which the jump makes the first visible row.
        assertEquals(4, az.getFirstVisiblePosition());
        assertEquals("G", ((TextView) az.getChildAt(0)).getText().toString());
    }

    /** The row showing the text, after a layout of the list. */
    static TextView row(ExpandableListView list, String text) {
        // Rows exist as children only once the list is measured and laid out. 800 by 5000 pixels
        // is tall enough for every row of the sample manual to be a child, so every row is
        // searched. Each child is read as a TextView, and the first exact match wins.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(text)) {
                return (TextView) list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }
}
