/*
 * Robolectric tests of the home screen's Bookmarks tab. Bookmarks are stored on manuals in the
 * user Realm and listed as vehicle, manual and bookmark rows, and tapping one opens its paragraph.
 * On a phone the paragraph opens in LumViewerActivity; in the large landscape configuration it
 * opens inside the home screen. Setup marks every first-run preference as done before
 * behindTheCheck. Tests build data through ReaderTest.openManual and Realm transactions, then
 * rebuild the tab with bookmarksTab so it reads the committed data. rows and tapRow work on the
 * RecyclerView's attached children, so a row index means a position among the laid-out rows.
 */
package com.draratia.iveco.easyguide.Activity.Bookmark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.Activity.Reader.LumViewerActivity;
import com.draratia.iveco.easyguide.Activity.Reader.ReaderTest;
import com.draratia.iveco.easyguide.AppTestCase;
import com.draratia.iveco.easyguide.Model.Bookmark;
import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmList;

public class BookmarksTest extends AppTestCase {

    /** The home screen opened as the governance check leaves it (continueStart), on its Bookmarks tab. */
    static MainActivity bookmarksTab() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("fromBookmarks", true)).setup().get();
        // Runs tasks posted to the main looper during setup, so the list is filled before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Before
    public void startDone() {
        // commit writes synchronously, so the flags are present before any activity starts.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("countryChosen", true).putBoolean("languageChosen", true)
                .putBoolean("gdprAccepted", true).putBoolean("areNotificationPreferencesChosen", true).commit();
        behindTheCheck();
    }

    static Bookmark bookmark(String chapter, String paragraph, int... indexes) {
        Bookmark bookmark = new Bookmark();
        bookmark.setChapterName(chapter);
        bookmark.setParagraphName(paragraph);
        // Gives each bookmark a fresh list; the indexes passed in become the paragraph path, for
        // example (2, 0) for Tyres.
        bookmark.setIndexes(new RealmList<>());
        for (int index : indexes) {
            bookmark.getIndexes().add(index);
        }
        return bookmark;
    }

    /** The texts of the list's rows, top to bottom, a row's texts joined by " / ". */
    static List<String> rows(MainActivity home) {
        RecyclerView list = home.findViewById(R.id.vehicles_with_bookmarks_rv);
        // Laid out tall enough for every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        // A RecyclerView attaches children only for rows inside its bounds, so the tall area makes
        // every row a child.
        list.layout(0, 0, 800, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            // Hidden text counts as empty, so it adds neither text nor a separator.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            // The separator goes only between non-empty parts; for example, "Van" then "VIN0001"
            // gives "Van / VIN0001", and an empty child adds nothing.
            texts.append(texts.length() > 0 && !text.isEmpty() ? " / " : "").append(text);
        }
        return texts.toString();
    }

    static void tapRow(MainActivity home, int row) {
        RecyclerView list = home.findViewById(R.id.vehicles_with_bookmarks_rv);
        // The index counts attached children, so it matches a list position only when all rows are
        // laid out.
        list.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String page(WebView webView) {
        // The HTML last passed to loadDataWithBaseURL, which is how the reader shows a paragraph.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void bookmarksOfDownloadedManualsAreListedAndOpenTheirParagraph() throws Exception {
        Manual manual = ReaderTest.openManual();
        MainActivity home = bookmarksTab();
        // Before any bookmark exists, the empty label shows and the list is hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_bookmarks_label).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.vehicles_with_bookmarks_rv).getVisibility());

        Realm realm = open(RealmSettings.RealmType.USER);
        realm.beginTransaction();
        manual.getBookmarks().add(bookmark("Driving", "gear change", 1, 2));
        manual.getBookmarks().add(bookmark("Maintenance", "Tyres", 2, 0));
        Manual downloading = new Manual();
        downloading.setId("BB-EN");
        downloading.setName("Body builder manual");
        // Still downloading: the expected rows below leave this manual and its bookmark out, while
        // the fully downloaded one at 100 is listed.
        downloading.setDownloadProgress(40);
        downloading.setBookmarks(new RealmList<>(bookmark("Cab", "Doors", 0, 0)));
        manual.getVehicle().getManuals().add(downloading);
        Manual second = new Manual();
        second.setId("BB-IT");
        second.setName("Body builder manual (IT)");
        second.setDownloadProgress(100);
        second.setBookmarks(new RealmList<>(bookmark("Cab", "Doors", 0, 0)));
        manual.getVehicle().getManuals().add(second);
        Vehicle other = new Vehicle();
        other.setProduct("Truck");
        other.setManuals(new RealmList<>());
        // A second vehicle with no manuals, which gets no row in the expected list.
        realm.where(com.draratia.iveco.easyguide.Model.User.class).findFirst().getDownloadedVehicles().add(other);
        realm.commitTransaction();

        // A new activity is built so the list reflects the committed transaction.
        home = bookmarksTab();
        assertEquals(View.GONE, home.findViewById(R.id.no_bookmarks_label).getVisibility());
        assertEquals("[Van / VIN0001, Owner's manual, Driving / gear change, Maintenance / Tyres, Body builder manual (IT), Cab / Doors]", rows(home).toString());
        // Row 3 is "Maintenance / Tyres", whose indexes (2, 0) must reach the reader unchanged.
        tapRow(home, 3);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(LumViewerActivity.class.getName(), opened.getComponent().getClassName());
        assertArrayEquals(new int[]{2, 0}, opened.getIntArrayExtra("paragraphIndexes"));
        assertTrue(opened.getBooleanExtra("fromBookmarks", false));
        LumViewerActivity reader = Robolectric.buildActivity(LumViewerActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(reader.findViewById(R.id.readerwebview)).contains("<h2>Tyres</h2>"));
        // The reader shows the paragraph as bookmarked.
        assertEquals(R.drawable.bookmark_on, shadowOf(((ImageView) reader.findViewById(R.id.bookmark_handler)).getDrawable()).getCreatedFromResId());
        // Back returns to the home screen's Bookmarks tab.
        reader.onBackPressed();
        Intent back = shadowOf(reader).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromBookmarks", false));

        // Changes the configuration for activities built after this point, selecting the large
        // landscape layout.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-large-land");
        home = bookmarksTab();
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_bookmarks_layout).getVisibility());
        // Row 2 is "Driving / gear change", which in this layout opens in the home screen's own
        // WebView and sets the toolbar title.
        tapRow(home, 2);
        assertEquals(View.GONE, home.findViewById(R.id.no_bookmarks_layout).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.bookmarks_layout).getVisibility());
        assertTrue(page(home.findViewById(R.id.readerwebview)).contains("<h2>gear change</h2>"));
        assertEquals("gear change", ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land")
    public void removingABookmarkInPlaceRemovesEveryCopyAndItsRow() throws Exception {
        Manual manual = ReaderTest.openManual();
        Realm realm = open(RealmSettings.RealmType.USER);
        realm.beginTransaction();
        // Two identical gear-change bookmarks follow, so the rows are the vehicle, the manual,
        // Introduction and gear change, and the tap below hits index 3.
        manual.getBookmarks().add(bookmark("Introduction", "Welcome", 0, 0));
        manual.getBookmarks().add(bookmark("Driving", "gear change", 1, 2));
        manual.getBookmarks().add(bookmark("Driving", "gear change", 1, 2));
        realm.commitTransaction();
        MainActivity home = bookmarksTab();
        tapRow(home, 3);
        ImageView handler = home.findViewById(R.id.bookmark_handler);
        assertEquals(R.drawable.bookmark_on, shadowOf(handler.getDrawable()).getCreatedFromResId());
        handler.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both copies are gone, leaving only Welcome.
        assertEquals(1, manual.getBookmarks().size());
        assertEquals(R.drawable.bookmark_off, shadowOf(handler.getDrawable()).getCreatedFromResId());
        assertEquals("[Van / VIN0001, Owner's manual, Introduction / Welcome]", rows(home).toString());
    }
}
