/*
 * Robolectric tests for AddVehicleActivity. It fetches the vehicle catalogue from the backend
 * stub, stores the levels in the DYNAMIC_LEVELS realm and the images in LEVELS_IMAGES, and shows
 * the categories as tabs on a phone or as buttons on a tablet. It leads through TilePageActivity
 * and ItemListActivity to DownloadManualActivity, and also finds a vehicle by VIN search. startApp
 * resets the CurrentNavigationLevel and SelectedTabHelper singletons, which keep their state from
 * one test to the next. The tests walk from screen to screen: started() takes the intent the app
 * queued last and builds a real activity from it. item() lays out a RecyclerView so that its rows
 * exist and can be tapped.
 */
package com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.ViewerPages.ItemList.ItemListActivity;
import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.ViewerPages.Tiles.TilePageActivity;
import com.draratia.iveco.easyguide.Activity.Vehicles.DownloadManual.DownloadManualActivity;
import com.draratia.iveco.easyguide.AppTestCase;
import com.draratia.iveco.easyguide.Model.DynamicLevel;
import com.draratia.iveco.easyguide.Model.DynamicLevels;
import com.draratia.iveco.easyguide.Model.ImageRef;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.CurrentNavigationLevel.CurrentNavigationLevel;
import com.draratia.iveco.easyguide.Service.DownloadedLumsString.DownloadedLumsString;
import com.draratia.iveco.easyguide.Service.Levels.GetVehiclesFromLevelsApi;
import com.draratia.iveco.easyguide.Service.Realm.DynamicLevelsDataManager;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.SelectedTabHelper.SelectedTabHelper;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

/** The add-vehicle screen: the catalogue, its tile and list pages, and the VIN search. */
public class AddVehicleTest extends AppTestCase {

    /**
     * Tablet-landscape resource qualifiers shared by the tablet tests' Config annotations.
     */
    private static final String TABLET = "w1280dp-h800dp-large-land";
    /**
     * Relative path to the stub's files: catalogue.json, the images directory and one JSON file
     * per known VIN under vehicles.
     */
    private static final String DATA = "stubs/host/data/";
    /** A 2 x 3 pixels PNG. */
    private static final String SMALL_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAADCAYAAAC56t6BAAAAEUlEQVR4nGP4z8DwH4QZMBgAoXkL9U3EmgcAAAAASUVORK5CYII=";

    @Before
    public void startApp() throws Exception {
        createUser();
        backend();
        // Both singletons outlive a test, so the navigation levels are emptied and the tab index
        // is set to -1 before each test.
        CurrentNavigationLevel.currentNavigationLevel.clearNavigationLevels();
        SelectedTabHelper.selectedTabHelper.setTabIndex(-1);
    }

    /** Job 1, phone: fetched, stored, three tabs in the device language; a stored catalogue is not fetched again. */
    @Test
    @Config(qualifiers = "it")
    public void theCatalogueIsFetchedOnceAndItsCategoriesAreTabs() throws Exception {
        // The "it" qualifier gives the phone layout in Italian, so the tab titles are the Italian
        // category names.
        assertEquals(Arrays.asList("Leggeri", "Medi", "Pesanti"), tabTitles(addVehicle(false)));
        Realm levels = open(RealmSettings.RealmType.DYNAMIC_LEVELS);
        // A fetch stamps lastUpdateCall on the stored catalogue.
        assertNotNull(levels.where(DynamicLevels.class).findFirst().getLastUpdateCall());
        levels.close();
        Realm images = open(RealmSettings.RealmType.LEVELS_IMAGES);
        // One ImageRef is stored for each file in the stub's images directory.
        assertEquals(new File(DATA + "images").list().length, images.where(ImageRef.class).findAll().size());
        images.close();

        // Stored: a changed catalogue on the backend is not asked for.
        backend().answer("/levels", read(DATA + "catalogue.json").replace("Leggeri", "Nuovi").replaceFirst("\\{", "{\"images\":{},"));
        assertEquals(Arrays.asList("Leggeri", "Medi", "Pesanti"), tabTitles(addVehicle(false)));
    }

    /** Job 1, tablet: the category buttons, each opening its tile page. */
    @Test
    @Config(qualifiers = TABLET)
    public void onATabletTheCategoriesAreButtons() {
        AddVehicleActivity activity = addVehicle(false);
        // With no language qualifier the English category names are shown.
        assertEquals("Light", ((TextView) activity.findViewById(R.id.light_placeholder_text_view)).getText().toString());
        assertEquals("Medium", ((TextView) activity.findViewById(R.id.medium_placeholder_text_view)).getText().toString());
        assertEquals("Heavy", ((TextView) activity.findViewById(R.id.heavy_placeholder_text_view)).getText().toString());

        activity.findViewById(R.id.category_medium).performClick();
        // Idling commits the fragment that the button adds to the show_vehicles container.
        idle();
        assertEquals("MEDIUM", shownLevel(activity).getCatCode());
        // The medium category's page lists a single entry.
        assertEquals(1, list(categoryPage(activity)).getAdapter().getItemCount());
    }

    /** Job 2: TILES, ITEM_LIST and END taps; back level by level; Cancel to the start (TilePageActivity clears the levels). */
    @Test
    public void browsingOpensTileAndListPagesThenTheVehiclesManuals() {
        AddVehicleActivity activity = addVehicle(false);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        tap(list(tabPage(activity, 2)), 0);
        TilePageActivity tilePage = started(TilePageActivity.class);
        assertEquals("Choose the model", title(tilePage));

        tap(list(tilePage), 0);
        ItemListActivity listPage = started(ItemListActivity.class);
        assertEquals("Choose the body", title(listPage));
        // The list page lays its rows out in a plain list, not a grid.
        assertFalse(list(listPage).getLayoutManager() instanceof GridLayoutManager);
        assertEquals("Tractor", ((TextView) item(list(listPage), 0).findViewById(R.id.vehicle_name)).getText().toString());

        // The current level's first child is read before the tap, since that row is the one that
        // opens the vehicle's manuals.
        DynamicLevel end = CurrentNavigationLevel.currentNavigationLevel.getCurrentNavigationLevel().getChildren().get(0);
        tap(list(listPage), 0);
        Intent manuals = nextStarted();
        assertEquals(DownloadManualActivity.class.getName(), manuals.getComponent().getClassName());
        assertEquals(end.getVehicle().getVirtualVin(), manuals.getStringExtra("vin"));
        // Default true, so the extra must be set explicitly to false.
        assertFalse(manuals.getBooleanExtra("fromSearchForVin", true));
        assertEquals(end.getVehicle().getVirtualVin(), SelectedVehicleSingleton.selectedVehicleSingleton.getSelectedVehicle().getVirtualVin());

        // Back: one level, then to the start on the tab left.
        listPage.onBackPressed();
        // Back on the list page only finishes it; the null next start shows that no other screen
        // is opened.
        assertTrue(listPage.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
        tilePage.onBackPressed();
        // Back on the tile page starts a new AddVehicleActivity that reopens the pager on the tab
        // the browsing began from.
        AddVehicleActivity start = started(AddVehicleActivity.class);
        assertEquals(2, ((ViewPager) start.findViewById(R.id.viewpager)).getCurrentItem());

        // Cancel, two levels down: the start, with the levels forgotten.
        tap(list(tabPage(start, 2)), 0);
        tap(list(started(TilePageActivity.class)), 0);
        // Cancel is pressed two levels down from the tab page.
        shadowOf(started(ItemListActivity.class)).clickMenuItem(R.id.cancel_navigation);
        Intent cancel = shadowOf(app()).getNextStartedActivity();
        assertEquals(AddVehicleActivity.class.getName(), cancel.getComponent().getClassName());
        // The restart asks for no reload, and the navigation levels are emptied.
        assertTrue(cancel.getBooleanExtra("dontReloadVehicles", false));
        assertTrue(CurrentNavigationLevel.currentNavigationLevel.getCurrentLevel().isEmpty());
    }

    /** Job 3: tile images from LEVELS_IMAGES; a missing one clears lastUpdateCall, so the next open fetches. */
    @Test
    public void tileImagesComeFromTheStoredOnesAndAMissingOneAsksForTheCatalogueAgain() {
        addVehicle(false);
        Realm levels = open(RealmSettings.RealmType.DYNAMIC_LEVELS);
        DynamicLevels catalogue = levels.where(DynamicLevels.class).findFirst();
        String shown = catalogue.getCat1().getChildren().get(0).getImgRef();
        String missing = catalogue.getCat2().getChildren().get(0).getImgRef();
        Realm images = open(RealmSettings.RealmType.LEVELS_IMAGES);
        images.beginTransaction();
        // The first light tile's image is replaced with the small PNG, and the first medium tile's
        // ImageRef is deleted.
        images.insertOrUpdate(new ImageRef(shown, SMALL_PNG));
        images.where(ImageRef.class).equalTo("HMKey", missing).findAll().deleteAllFromRealm();
        images.commitTransaction();

        AddVehicleActivity activity = addVehicle(false);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) item(list(tabPage(activity, 0)), 0).findViewById(R.id.vehicle_image)).getDrawable()).getBitmap();
        // A 2 x 3 bitmap shows that the tile was decoded from the stored PNG and not from the
        // fetched data.
        assertEquals(2, bitmap.getWidth());
        assertEquals(3, bitmap.getHeight());
        // Laying out the first medium tile binds the tile whose image is missing, and that binding
        // clears lastUpdateCall.
        item(list(tabPage(activity, 1)), 0);
        assertNull(levels.where(DynamicLevels.class).findFirst().getLastUpdateCall());

        addVehicle(false);
        // Because lastUpdateCall is now null, this open fetches again and stores the missing image
        // once more.
        assertNotNull(levels.where(DynamicLevels.class).findFirst().getLastUpdateCall());
        assertNotNull(images.where(ImageRef.class).equalTo("HMKey", missing).findFirst());
        levels.close();
        images.close();
    }

    /** Job 4: a 17-character VIN, a shorter one, an unknown one. */
    @Test
    public void aVinOpensItsManualsOrTellsWhatIsWrong() throws Exception {
        SearchView search = addVehicle(false).findViewById(R.id.search_bar);
        // setQuery with submit true fires the search at once; this VIN is 17 characters long and
        // the stub knows it.
        search.setQuery("XTSTVN00005123456", true);
        Intent manuals = nextStarted();
        assertEquals(DownloadManualActivity.class.getName(), manuals.getComponent().getClassName());
        assertEquals("String", manuals.getStringExtra("responseType"));
        assertEquals("XTSTVN00005123456", manuals.getStringExtra("vin"));
        assertTrue(manuals.getBooleanExtra("fromAddNewVehicles", false));
        assertTrue(manuals.getBooleanExtra("fromSearchForVin", false));
        // The singleton holds the stub's response for the VIN exactly as it was read from the
        // file.
        assertEquals(read(DATA + "vehicles/XTSTVN00005123456.json"), DownloadedLumsString.lumsStringSingleton.getLumsString());

        search.setQuery("XTSTVN0000512", true);
        // A 13-character VIN is rejected before any request, so the dialog can be read at once.
        assertEquals(app().getString(R.string.wrong_vin_form), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        search.setQuery("ZZZZZZZZZZZZZZZZZ", true);
        // An unknown VIN of the right length is only rejected after the backend answers, so the
        // test waits for the dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app().getString(R.string.vin_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither bad VIN starts a screen; the manuals intent was already taken from the queue.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** SelectedTabHelper starts at "nothing saved"; AddVehicleLargeFragment passes its category's position. */
    @Test
    @Config(qualifiers = TABLET)
    public void aTabletReopensTheCategoryOfTheLastTapOnly() throws Exception {
        addVehicle(false);
        // The tab helper as a new process has it.
        Field tabIndex = SelectedTabHelper.class.getDeclaredField("tabIndex");
        tabIndex.setAccessible(true);
        tabIndex.set(SelectedTabHelper.selectedTabHelper, tabIndex.get(new SelectedTabHelper()));
        AddVehicleActivity activity = addVehicle(true);
        // Opened with dontReloadVehicles and no saved index, the tablet shows no category page.
        assertNull(categoryPage(activity));

        activity.findViewById(R.id.category_heavy).performClick();
        idle();
        tap(list(categoryPage(activity)), 0);
        started(TilePageActivity.class).onBackPressed();
        // After a tap in the heavy category, Back reopens the start screen on that category.
        assertEquals("HEAVY", shownLevel(started(AddVehicleActivity.class)).getCatCode());
        // A second open shows no category again, so the saved index brings back the category once
        // per tap.
        assertNull(categoryPage(addVehicle(true)));
    }

    /** AddVehicleLargeFragment saving its state, as when the screen goes to the background, leaves its levels Realm closed. */
    @Test
    @Config(qualifiers = TABLET)
    public void savingATabletsStateLeavesTheLevelsRealmClosed() {
        addVehicle(false);
        Intent intent = new Intent(app(), AddVehicleActivity.class).putExtra("dontReloadVehicles", true);
        // Runs the activity through pause and stop to saveInstanceState, as when the screen goes
        // to the background.
        Robolectric.buildActivity(AddVehicleActivity.class, intent).setup().pause().stop().saveInstanceState(new Bundle());
        Realm levels = open(RealmSettings.RealmType.DYNAMIC_LEVELS);
        levels.close();
        // Realm instances on one thread are reference counted, so this instance only reports
        // closed if the fragment left no other instance of the realm open.
        assertTrue(levels.isClosed());
    }

    /** DynamicVehiclesFragmentPagerAdapter builds a title before closing its realm. */
    @Test
    public void pageTitlesNeedNoOtherOpenRealm() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Runs the catalogue request on a bare FragmentActivity, with no add-vehicle screen open.
        GetVehiclesFromLevelsApi.request(activity, null, null, new View(activity));
        // The intent the request queues is used only as the sign that it has finished.
        nextStarted();
        DynamicVehiclesFragmentPagerAdapter adapter = new DynamicVehiclesFragmentPagerAdapter(activity, activity.getSupportFragmentManager());
        assertEquals("Light", adapter.getPageTitle(0));
        assertEquals("Heavy", adapter.getPageTitle(2));
    }

    /** GetVehiclesFromLevelsApi failing: the stored catalogue, else an error. */
    @Test
    public void withoutTheBackendTheStoredCatalogueIsShownElseAnError() throws Exception {
        addVehicle(false);
        Realm levels = open(RealmSettings.RealmType.DYNAMIC_LEVELS);
        levels.beginTransaction();
        // Clearing lastUpdateCall forces a fetch, and closing the stub makes that fetch fail.
        levels.where(DynamicLevels.class).findFirst().setLastUpdateCall(null);
        levels.commitTransaction();
        backend().close();
        // The failed fetch falls back to the stored catalogue, shown in English.
        assertEquals(Arrays.asList("Light", "Medium", "Heavy"), tabTitles(addVehicle(false)));

        // With the catalogue removed as well, a fresh screen has nothing to show: it raises the
        // connection error and sets no pager adapter.
        new DynamicLevelsDataManager(levels).clear();
        levels.close();
        AddVehicleActivity activity = Robolectric.buildActivity(AddVehicleActivity.class).setup().get();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app().getString(R.string.error_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter());
    }

    /** The add-vehicle screen with its catalogue shown; a tablet shows it by opening the screen again. */
    private static AddVehicleActivity addVehicle(boolean dontReloadVehicles) {
        Intent intent = new Intent(app(), AddVehicleActivity.class).putExtra("dontReloadVehicles", dontReloadVehicles);
        // setup() resumes the activity, and the catalogue then loads asynchronously.
        AddVehicleActivity activity = Robolectric.buildActivity(AddVehicleActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // A phone layout has a pager, so the helper waits for its adapter. A tablet layout has
        // none: when reloading it starts a new AddVehicleActivity, which is built and returned;
        // with dontReloadVehicles it returns the first activity.
        if (pager != null) {
            waitUntil(() -> pager.getAdapter() != null);
        } else if (!dontReloadVehicles) {
            activity = started(AddVehicleActivity.class);
        }
        // Idling commits the fragments the catalogue added before the caller looks for them.
        idle();
        return activity;
    }

    /** The activity started last, running. */
    private static <T extends Activity> T started(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the app's own intent, so its extras reach it unchanged.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent nextStarted() {
        // A one-element array lets the lambda keep the intent it takes; each poll takes from the
        // queue, so polling stops at the first start.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static List<String> tabTitles(AddVehicleActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }

    private static Fragment tabPage(AddVehicleActivity activity, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
        // finds the page at a tab position.
        return screen(activity).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    private static Fragment categoryPage(AddVehicleActivity activity) {
        // On a tablet the chosen category's page sits in show_vehicles; the result is null when no
        // category is open.
        return screen(activity).getChildFragmentManager().findFragmentById(R.id.show_vehicles);
    }

    /** The screen's fragment, which holds its pages. */
    private static Fragment screen(AddVehicleActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.add_vehicle_fragment);
    }

    private static DynamicLevel shownLevel(AddVehicleActivity activity) {
        // The category page gets its DynamicLevel as the "level" argument.
        return categoryPage(activity).getArguments().getParcelable("level");
    }

    private static String title(Activity page) {
        return ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.RecyclerViewTiles);
    }

    private static RecyclerView list(Activity page) {
        return page.findViewById(R.id.RecyclerViewTiles);
    }

    /** The list's item at index, laid out. */
    private static View item(RecyclerView list, int index) {
        // Rows only exist after a measure and layout pass; at 1000 x 2000 px the first rows are
        // laid out, and index counts only the laid-out children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(index);
    }

    private static void tap(RecyclerView list, int index) {
        item(list, index).performClick();
        // Idling lets the work that the click posted, such as starting the next screen, run.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(String path) throws Exception {
        // Reads the whole file as UTF-8 so it can be compared with strings the app holds.
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }
}
