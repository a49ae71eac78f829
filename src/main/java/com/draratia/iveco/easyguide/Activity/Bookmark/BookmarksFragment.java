/*
 * Lists the user's bookmarked paragraphs, grouped by vehicle and manual. On large screens it also
 * shows a reader pane that renders one paragraph's HTML in a WebView, with chapter and paragraph
 * navigation, text zoom and a button that adds or removes the shown paragraph's bookmark.
 * onViewCreated opens the user Realm, gathers vehicles with bookmarks and flattens them into one
 * mixed list for BookmarksAdapter. loadParagraph then sets the manual and the position, and init
 * renders it. The current position is held in chapterIndex, paragraphIndex and paragraphIndexes,
 * which init keeps equal, and the manual's content comes from LumSingleton. initUI must run before
 * loadParagraph because the reader methods use the views it looks up.
 */
package com.draratia.iveco.easyguide.Activity.Bookmark;

import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.draratia.iveco.easyguide.Activity.Reader.PagerAdapter;
import com.draratia.iveco.easyguide.Model.Bookmark;
import com.draratia.iveco.easyguide.Model.Lum.LumParagraph;
import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Lum.LumSingleton;
import com.draratia.iveco.easyguide.Service.OpenManualSingleton.OpenManualSingleton;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;
import com.draratia.iveco.easyguide.Service.SendAnalyticsData;
import com.draratia.iveco.easyguide.Service.Utility.Utils;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the open Realm, the list adapter, the reader views and the current reading position; the
 * reader fields are only set on large screens.
 */
public class BookmarksFragment extends Fragment {

    private Realm mRealm;
    private RecyclerView recyclerView;
    private BookmarksAdapter adapter;
    /**
     * Built once in onViewCreated and reused by handleBookmark to rebuild the adapter after a
     * change.
     */
    private RealmList<Vehicle> vehiclesWithBookmarks;
    private LinearLayout noBookmarksLayout,bookmarksLayout;
    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private View rootView, mBookmarkSelector;
    private ImageView mBookmarkHandler;
    private ImageButton mChapBack, mParBack, mParNext, mChapNext;
    private Button mZoomIn, mZoomOut;
    private Vehicle vehicle;
    private Manual openedManual;
    /**
     * Two-element array of chapter and paragraph index. loadParagraph stores the caller's array by
     * reference and init overwrites its two elements in place.
     */
    private int[] paragraphIndexes;
    /**
     * -1 means no paragraph is loaded yet, which expandReader checks. chaptersCount stays 0 when
     * no lum is selected.
     */
    private int chaptersCount, chapterIndex = -1, paragraphIndex = -1;
    private TextView toolbarTitle;
    private WebView readerWebView;
    private String manualPath;
    /**
     * Counts taps on the expand handle; its parity picks whether the bookmark selector is hidden
     * or shown.
     */
    private int expandTapCount = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.bookmarks);

        // Without a selected lum, chaptersCount keeps its default of 0.
        if (LumSingleton.selectedLum.getLum() != null)
            chaptersCount = LumSingleton.selectedLum.getLum().getChaptersCount();

        noBookmarksLayout = rootView.findViewById(R.id.no_bookmarks_layout);
        bookmarksLayout = rootView.findViewById(R.id.bookmarks_layout);

        // On recreation, the indexes come back from the bundle and the vehicle and manual from the
        // singletons that onSaveInstanceState filled.
        if(savedInstanceState != null) {
            paragraphIndexes = savedInstanceState.getIntArray("paragraphIndexes");
            vehicle = SelectedVehicleSingleton.selectedVehicleSingleton.getSelectedVehicle();
            openedManual = OpenManualSingleton.openManualSingleton.getOpenManual();
        }
        // Landscape UI
        if(Utils.isLargeScreen(getActivity())) {
            // On large screens the empty-reader placeholder shows until a paragraph is loaded.
            noBookmarksLayout.setVisibility(View.VISIBLE);
            bookmarksLayout.setVisibility(View.GONE);
        }

        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come before getVehicleWithBookmarks and every other mRealm query. onDestroyView
        // closes it.
        mRealm = RealmSettings.open(RealmSettings.RealmType.USER, getCorrectContext());
        setHasOptionsMenu(true);
        vehiclesWithBookmarks = getVehicleWithBookmarks();
        recyclerView = view.findViewById(R.id.vehicles_with_bookmarks_rv);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getCorrectContext());
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter receives this fragment and both layouts along with the flattened list.
        adapter = new BookmarksAdapter(getCorrectContext(), getBookmarkList(vehiclesWithBookmarks), this, noBookmarksLayout, bookmarksLayout);
        recyclerView.setAdapter(adapter);

        TextView noBookmarksLabel = view.findViewById(R.id.no_bookmarks_label);

        // With no qualifying bookmark, the list is hidden and the empty label is shown.
        if (getBookmarkList(vehiclesWithBookmarks).size() == 0) {
            recyclerView.setVisibility(View.GONE);
            noBookmarksLabel.setVisibility(View.VISIBLE);
        }

        // Wires the reader controls only on large screens; init and loadParagraph use these views.
        if (Utils.isLargeScreen(getActivity()))
            initUI();

        if(savedInstanceState != null) {
            if(Utils.isLargeScreen(getActivity())) {
                // The reader is restored only when bookmarks exist and both the vehicle and the
                // manual were recovered from the singletons.
                if(getBookmarkList(vehiclesWithBookmarks).size() == 0 || vehicle == null || openedManual == null)
                    return;
                loadParagraph(paragraphIndexes, vehicle, openedManual);
                noBookmarksLayout.setVisibility(View.GONE);
                bookmarksLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    /* Context manager dependent API evolution */
    private Context getCorrectContext() {
        // Below API level M the Activity is used as the Context, otherwise the fragment's own
        // getContext.
        return Utils.getSDKVersion() < Build.VERSION_CODES.M ? getActivity() : getContext();
    }

    /**
     * Flattens vehicles into one ordered list: a vehicle entry, then each qualifying manual
     * followed by its bookmarks. For example, vehicle V with manual A (progress 100, bookmarks a1
     * and a2) and manual B (no bookmarks) gives [V, A, a1, a2]. Manuals below 100 percent download
     * progress are skipped, and a null input gives an empty list.
     */
    private RealmList<BookmarksList> getBookmarkList(RealmList<Vehicle> vehiclesWithBookmarks) {
        RealmList<BookmarksList> bookmarksList = new RealmList();
        List<String> indexVehicle = new ArrayList<String>();
        if (vehiclesWithBookmarks != null) {
            for (int i = 0; i < vehiclesWithBookmarks.size(); i++) {
                for (int j = 0; j < vehiclesWithBookmarks.get(i).getManuals().size(); j++) {
                    //filter manuals have no bookmarks
                    if (vehiclesWithBookmarks.get(i).getManuals().get(j).getDownloadProgress() == 100
                            && vehiclesWithBookmarks.get(i).getManuals().get(j).getBookmarks().size() > 0) {
                        //filter same vehicle
                        if(!indexVehicle.contains(vehiclesWithBookmarks.get(i).getId())) {
                            // indexVehicle records vehicle ids, so a vehicle with two qualifying
                            // manuals still gets one header entry, placed before its first manual.
                            bookmarksList.add(vehiclesWithBookmarks.get(i));
                            indexVehicle.add(vehiclesWithBookmarks.get(i).getId());
                        }
                        bookmarksList.add(vehiclesWithBookmarks.get(i).getManuals().get(j));
                        for (int k = 0; k < vehiclesWithBookmarks.get(i).getManuals().get(j).getBookmarks().size(); k++)
                            bookmarksList.add(vehiclesWithBookmarks.get(i).getManuals().get(j).getBookmarks().get(k));
                    }
                }
            }
        }
        return bookmarksList;
    }

    /**
     * Returns downloaded vehicles that have at least one manual with a bookmark, each listed once.
     * If the user has no downloaded vehicles list, an empty list is returned. Download progress is
     * not checked here; getBookmarkList filters on it.
     */
    private RealmList<Vehicle> getVehicleWithBookmarks() {
        // Reads the stored user through the fragment's open Realm; user is assumed non-null here.
        UserDataManager userDataManager = new UserDataManager(mRealm);
        User user = userDataManager.getUser();
        RealmList<Vehicle> bookmarksRealmList = new RealmList<>();
        RealmList<Vehicle> downloadedVehicles = user.getDownloadedVehicles();
        RealmList<Vehicle> tempVehicles = new RealmList<>();

            if (downloadedVehicles != null) {
                    for (int i = 0; i < downloadedVehicles.size(); i++) {
                        if(downloadedVehicles.get(i).getManuals()!= null) {
                        for(int j = 0; j< downloadedVehicles.get(i).getManuals().size(); j++)
                            {
                            // if of the vehicle manuals that have bookmarks
                            if(downloadedVehicles.get(i).getManuals().get(j).getBookmarks() != null
                                    && downloadedVehicles.get(i).getManuals().get(j).getBookmarks().size() > 0){
                                // check on tempVehicles list if the retrived vehicle with bookmarks is not already there, to avoid duplication
                                if(!tempVehicles.contains(downloadedVehicles.get(i)))
                                    tempVehicles.add(downloadedVehicles.get(i));
                                }

                            }
                        }

                    }

                // tempVehicles is returned only when the user has a downloaded vehicles list.
                bookmarksRealmList = tempVehicles;
            }
            return bookmarksRealmList;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The add-vehicle action does not apply to this screen, so it is hidden.
        menu.findItem(R.id.add_vehicle).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    /* Landscape UI */
    public void initUI() {

        // Each listener only forwards to a fragment method, so that method's state checks apply to
        // taps as well.
        mZoomOut = rootView.findViewById(R.id.zoom_out);
        mZoomOut.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        zoomOut(v);
                    }
                }
        );

        mZoomIn = rootView.findViewById(R.id.zoom_in);
        mZoomIn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        zoomIn(v);
                    }
                }
        );

        LinearLayout viewerLayoutHandler = rootView.findViewById(R.id.expand_reader);
        viewerLayoutHandler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandReader(view);
            }
        });

        // The panel that expandReader hides and shows.
        mBookmarkSelector = rootView.findViewById(R.id.bookmark_selector);

        mBookmarkHandler = rootView.findViewById(R.id.bookmark_handler);
        mBookmarkHandler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBookmark(view);
            }
        });

        mChapBack = rootView.findViewById(R.id.prev_chapter_button);
        mChapBack.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getPrevChapter(v);
                    }
                }
        );
        mParBack = rootView.findViewById(R.id.prev_paragraph_button);
        mParBack.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        getPrevParagraph(v);
                    }
                }
        );
        mParNext = rootView.findViewById(R.id.next_paragraph_button);
        mParNext.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        getNextParagraph(v);
                    }
                }
        );
        mChapNext = rootView.findViewById(R.id.next_chapter_button);
        mChapNext.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        getNextChapter(v);
                    }
                }
        );
    }

    /**
     * Compares a two-element RealmList built from the indexes with each bookmark's index list
     * using equals, so {3, 1} matches a bookmark stored as [3, 1]. It re-queries the Manual by id
     * so it sees committed bookmarks. It requires openedManual to be set and a Manual with that id
     * to exist in this Realm.
     */
    private boolean isParagraphSavedInBookmarks(int[] paragraphIndexes) {
        boolean paragraphSavedInBookmarks = false;
        RealmList<Integer> realmList = new RealmList<>();
        realmList.add(paragraphIndexes[0]);
        realmList.add(paragraphIndexes[1]);
        Manual bookmarkedManual = mRealm.where(Manual.class).equalTo("id", openedManual.getId()).findFirst();
        RealmList<Bookmark> bookmarkList = bookmarkedManual.getBookmarks();

        if (bookmarkList != null) {
            for (int i = 0; i < bookmarkList.size(); i++) {
                if (realmList.equals(bookmarkList.get(i).getIndexes()))
                    paragraphSavedInBookmarks = true;
            }
        }

        return paragraphSavedInBookmarks;
    }

    /**
     * Toggles the bookmark for the shown paragraph. It adds one if none matches the current
     * indexes, otherwise it deletes every match. Either way it saves the user, sends the user to
     * the backend, swaps the icon and rebuilds the list.
     */
    private void handleBookmark(View view) {
        RealmList<Integer> indexes = new RealmList<>();
        indexes.add(paragraphIndexes[0]);
        indexes.add(paragraphIndexes[1]);
        if (!isParagraphSavedInBookmarks(paragraphIndexes)) {
            // The new Bookmark is unmanaged until the manual holding it is written with
            // insertOrUpdate.
            Bookmark bookmark = new Bookmark();
            bookmark.setIndexes(indexes);
            // Realm allows changes to the managed manual only inside a write transaction, so the
            // transaction opens before the manual is fetched and edited.
            mRealm.beginTransaction();
            Manual realmManual = mRealm.where(Manual.class).equalTo("id", openedManual.getId()).findFirst();
            if (realmManual.getBookmarks() == null)
                realmManual.setBookmarks(new RealmList<Bookmark>());

            // Names are read from the lum with chapterIndex and paragraphIndex, which init keeps
            // equal to paragraphIndexes.
            bookmark.setChapterName(LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getTitle());
            bookmark.setParagraphName(LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getParagraph(paragraphIndex).getTitle());
            realmManual.getBookmarks().add(bookmark);
            mRealm.insertOrUpdate(realmManual);
            mRealm.commitTransaction();

            //Update manual in realm and backend
            UserDataManager userDataManager = new UserDataManager(mRealm);
            // After the commit, the user is read again so the saved and sent object includes the
            // changed manual.
            User user = userDataManager.getUser();
            userDataManager.save(user);
            SendAnalyticsData.sendUserObjectToBackend(getCorrectContext(), user);

            mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_on));

        } else {

            Manual realmManual = mRealm.where(Manual.class).equalTo("id", openedManual.getId()).findFirst();
            RealmList<Bookmark> bookmarkList = realmManual.getBookmarks();
            // Walked from the end, so a deletion skips no element.
            for (int i = bookmarkList.size() - 1; i >= 0; i--) {
                // Each matching bookmark gets its own write transaction.
                if (indexes.equals(bookmarkList.get(i).getIndexes())) {
                    mRealm.beginTransaction();
                    realmManual.getBookmarks().get(i).deleteFromRealm();
                    mRealm.insertOrUpdate(realmManual);
                    mRealm.commitTransaction();
                }
            }

            //Update manual in realm and backend
            UserDataManager userDataManager = new UserDataManager(mRealm);
            User user = userDataManager.getUser();
            userDataManager.save(user);
            SendAnalyticsData.sendUserObjectToBackend(getCorrectContext(), user);

            mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_off));
        }

        // A new adapter is built from the cached vehicle list so the list shows the added or
        // removed bookmark.
        adapter = new BookmarksAdapter(getCorrectContext(), getBookmarkList(vehiclesWithBookmarks), this, noBookmarksLayout, bookmarksLayout);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows a paragraph in the reader pane, to be called after initUI. It keeps the vehicle and
     * manual for onSaveInstanceState and the bookmark checks, and uses the manual's storage path
     * as the base for file URLs. It sets up the WebView again on each call, then renders through
     * init.
     */
    public void loadParagraph(int[] paragraphIndexes, Vehicle vehicle, Manual openedManual) {

        this.vehicle = vehicle;
        String manualName = openedManual.getName();
        manualPath = openedManual.getPathOnDeviceStorage();
        this.openedManual = openedManual;

        readerWebView = rootView.findViewById(R.id.readerwebview);
        readerWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load and pushes the body down with an 8% top margin
                // through injected JavaScript.
                readerWebView.loadUrl("javascript:document.body.style.marginTop=\"8%\"; void 0");
            }
        });
        readerWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes WebAppInterface as the page object "Android", which the banner script from
        // setNexts calls.
        readerWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        readerWebView.getSettings().setBuiltInZoomControls(true);
        readerWebView.getSettings().setDisplayZoomControls(false);
        readerWebView.getSettings().setLoadWithOverviewMode(true);
        readerWebView.getSettings().setAllowFileAccess(true);
        readerWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        Toolbar toolbar = rootView.findViewById(R.id.viewer_toolbar);
        toolbarTitle = rootView.findViewById(R.id.toolbar_title);

        /*Use selected paragraph indexes from caller to load the same paragraph*/
        this.paragraphIndexes = paragraphIndexes;
        // chaptersCount is read again because the selected lum may have changed since
        // onCreateView.
        if (LumSingleton.selectedLum.getLum() != null)
            chaptersCount = LumSingleton.selectedLum.getLum().getChaptersCount();

        // init writes these two values back into the same array.
        init(this.paragraphIndexes[0], this.paragraphIndexes[1]);

        if (isParagraphSavedInBookmarks(this.paragraphIndexes))
            mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_on));
        else
            mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_off));

    }

    /**
     * The single place that moves the reader to a new position. It sets both index fields and the
     * array first, because setNexts reads those fields. It then builds the HTML, and the loading,
     * title and button updates run on the UI thread. The navigation methods and the JavaScript
     * bridge all go through here.
     */
    private void init(final int chapterIndex, final int paragraphIndex) {

        this.chapterIndex = chapterIndex;
        paragraphIndexes[0] = this.chapterIndex;
        this.paragraphIndex = paragraphIndex;
        paragraphIndexes[1] = this.paragraphIndex;

        LumParagraph paragraph = LumSingleton.selectedLum.getParagraphByIndexes(this.chapterIndex,this.paragraphIndex);
        String html = paragraph.getHTML();
        // Must run after the index fields are set above, because setNexts reads them.
        final String finalHTML = setNexts(html);
        final String currentTitle = paragraph.getTitle();

        // View updates must run on the UI thread; the JavaScript bridge hands its calls to it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                loadHTML(finalHTML);

                toolbarTitle.setText(currentTitle);

                // The three checks run in order, and later ones override earlier ones. For
                // example, with chaptersCount 5 at (0, 0), the first check enables all four
                // buttons and the third disables both back buttons. With chaptersCount 1, chapter
                // 0 matches both the second and third checks.
                if (chapterIndex < chaptersCount - 1) {
                    mChapBack.setColorFilter(null);
                    mChapBack.setEnabled(true);
                    mParBack.setColorFilter(null);
                    mParBack.setEnabled(true);
                    mParNext.setColorFilter(null);
                    mParNext.setEnabled(true);
                    mChapNext.setColorFilter(null);
                    mChapNext.setEnabled(true);
                }

                // In the last chapter next-chapter is disabled, and next-paragraph is disabled
                // only on the chapter's last paragraph.
                if (chapterIndex == chaptersCount - 1) {
                    mChapBack.setColorFilter(null);
                    mChapBack.setEnabled(true);
                    mParBack.setColorFilter(null);
                    mParBack.setEnabled(true);
                    mChapNext.setColorFilter(getResources().getColor(R.color.grayPrimary));
                    mChapNext.setEnabled(false);
                    if (paragraphIndex == LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getParagraphsCount() - 1) {
                        mParNext.setColorFilter(getResources().getColor(R.color.grayPrimary));
                        mParNext.setEnabled(false);
                    } else {
                        mParNext.setColorFilter(null);
                        mParNext.setEnabled(true);
                    }
                }

                // In the first chapter previous-chapter is disabled, and previous-paragraph only
                // on paragraph 0.
                if (chapterIndex == 0) {
                    mChapBack.setColorFilter(getResources().getColor(R.color.grayPrimary));
                    mChapBack.setEnabled(false);
                    if (paragraphIndex == 0) {
                        mParBack.setColorFilter(getResources().getColor(R.color.grayPrimary));
                        mParBack.setEnabled(false);
                    } else {
                        mParBack.setColorFilter(null);
                        mParBack.setEnabled(true);
                    }
                }

                // The bookmark icon follows the new position.
                if (isParagraphSavedInBookmarks(paragraphIndexes))
                    mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_on));
                else
                    mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_off));
            }

        });
    }

    private void loadHTML(String finalHTML) {
        // The base URL makes relative resources resolve under the manual's storage path. Passing
        // null encoding and history URL leaves both to the WebView.
        readerWebView.loadDataWithBaseURL("file://" + manualPath, finalHTML, "text/html", null, null);
    }

    /**
     * Adds a "next paragraph / next chapter" banner before </body> unless the current chapter is
     * the last one. The banner's clickable blocks call next(1) and next(0), which the script
     * passes to the Android bridge. In the last chapter the banner is empty, so the HTML comes
     * back unchanged.
     */
    private String setNexts(String html) {

        /*string to add before last </body> tag*/
        String banner = "";

        if (chapterIndex < chaptersCount - 1) {

            String nextParagraph = "";
            String nextChapter = "";

            // On a chapter's last paragraph, the next title is the first paragraph of the next
            // chapter, which exists because this branch requires chapterIndex < chaptersCount - 1.
            // For example, (2, last) shows the title of (3, 0).
            if (LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getParagraphsCount() - 1 == paragraphIndex)
                nextParagraph = LumSingleton.selectedLum.getLum().getChapter(chapterIndex + 1).getParagraph(0).getTitle();
            else
                nextParagraph = LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getParagraph(paragraphIndex + 1).getTitle();

            if (LumSingleton.selectedLum.getLum().getChaptersCount() - 1 == chapterIndex)
                nextChapter = "-";
            else
                nextChapter = LumSingleton.selectedLum.getLum().getChapter(chapterIndex + 1).getTitle();

            banner = "<br/>\n" +
                    "<div style=\"padding-bottom:5em;\">\n" +
                    "<div>\n" +
                    "\t<p>\n" +
                    "\t\t<img src=\"file:///android_res/drawable/nextparagraph.png\" style=\"height: 0.7em; width: 0.5em;\"/> "
                    + getResources().getString(R.string.next_paragraph) +
                    "\n\t</p>\n" +
                    "\t<div style=\"margin-top: -0.8em; text-decoration: none; font-weight: normal; color: #004B93;\" onclick=\"next(1)\">\t\t"
                    + nextParagraph + "</div>\n</div>\n" +
                    "<div>\n" +
                    "\t<p style=\"padding-top: 0.5em;\">\n\t\t" +
                    "<img src=\"file:///android_res/drawable/nextchapter.png\" style=\"height: 0.7em; width: 0.7em;\"/> "
                    + getResources().getString(R.string.next_chapter) +
                    "\n\t</p>\n" +
                    "\t<div style=\"margin-top: -0.8em; text-decoration: none; font-weight: normal; color: #004B93;\" onclick=\"next(0)\">\t\t"
                    + nextChapter + "</div>\n" +
                    "<br/>\n" +
                    "<br/>\n" +
                    "</div>\n" +
                    "</div>" +
                    "<script>\n" +
                    "\tfunction next(chapOrPar) {\n" +
                    "\t\tAndroid.next(chapOrPar);\n" +
                    "\t};\n" +
                    "</script>";
        }
        // String.replace changes every "</body>" occurrence, not just the last.
        html = html.replace("</body>", banner + "</body>");


        return html;
    }

    /**
     * Jumps to the first paragraph of the previous chapter; for example (3, 5) goes to (2, 0).
     * Nothing happens in chapter 0.
     */
    public void getPrevChapter(View v) {
        if (chapterIndex == 0)
            return;
        else {
            init(chapterIndex - 1, 0);
        }
    }

    public void getPrevParagraph(View v) {

        if (chapterIndex == 0 && paragraphIndex == 0)
            return;
        else {
            // LumSingleton returns the previous position as {chapter, paragraph}, crossing into
            // the previous chapter when needed. The guard above stops at (0, 0).
            int[] previousIndexes = LumSingleton.selectedLum.getPreviousParagraphIndexes(chapterIndex,paragraphIndex);
            init(previousIndexes[0], previousIndexes[1]);
        }
    }

    public void getNextParagraph(View v) {
        // The end is the last paragraph of the last chapter, read from the live lum rather than
        // from chaptersCount.
        if (chapterIndex == LumSingleton.selectedLum.getLum().getChaptersCount() - 1 &&
                paragraphIndex == LumSingleton.selectedLum.getLum().getChapter(LumSingleton.selectedLum.getLum().getChaptersCount() - 1).getParagraphsCount() - 1)
            return;
        else {
            // LumSingleton returns the next position as {chapter, paragraph}, which init applies.
            int[] nextIndexes = LumSingleton.selectedLum.getNextParagraphIndexes(chapterIndex,paragraphIndex);
            init(nextIndexes[0], nextIndexes[1]);
        }
    }

    public void getNextChapter(View v) {
        // Nothing happens in the last chapter; otherwise it opens the next chapter at paragraph 0.
        if (chapterIndex == LumSingleton.selectedLum.getLum().getChaptersCount() - 1)
            return;
        else
            init(chapterIndex + 1, 0);
    }

    public void expandReader(View view) {

        // Taps are ignored until a paragraph has been loaded.
        if (chapterIndex == -1)
            return;

        // expandTapCount starts at 1, so the first tap hides the bookmark selector and each
        // further tap toggles it (odd hides, even shows).
        if (expandTapCount % 2 != 0)
            mBookmarkSelector.setVisibility(View.GONE);
        else
            mBookmarkSelector.setVisibility(View.VISIBLE);

        expandTapCount++;
    }

    /**
     * Lowers text zoom in steps of 10 but never below 100; for example 120 goes to 110, then 100,
     * and at 100 the zoom-out label turns gray. A successful step colors both labels with the
     * accent color first.
     */
    public void zoomOut(View view) {
        WebSettings websettings = readerWebView.getSettings();
        if (websettings.getTextZoom() > 100) {
            websettings.setTextZoom(websettings.getTextZoom() - 10);
            mZoomOut.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            mZoomIn.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        }
        if (websettings.getTextZoom() == 100) {
            mZoomOut.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayPrimary));
        }
    }

    public void zoomIn(View view) {
        WebSettings websettings = readerWebView.getSettings();
        // Steps of 10 are allowed while below 124. From 100 that gives 110, 120 and 130, and at
        // 130 the check below grays the zoom-in label and later taps change nothing.
        if (websettings.getTextZoom() < 124) {
            websettings.setTextZoom(websettings.getTextZoom() + 10);
            mZoomIn.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            mZoomOut.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        }
        if (websettings.getTextZoom() > 120) {
            mZoomIn.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayPrimary));
        }
    }


    /**
     * An inner class, so page JavaScript can reach this fragment's navigation methods and reader
     * WebView.
     */
    public class WebAppInterface {
        Context mContext;

        /**
         * Keeps the Activity given in loadParagraph.
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Called from page JavaScript through the "Android" bridge, with 0 for next chapter and
         * any other value for next paragraph. Bridge calls do not arrive on the UI thread, so the
         * move is handed to it.
         */
        @JavascriptInterface
        public void next(final int chapOrPar) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both calls pass the reader WebView as their View argument, which the
                    // navigation methods do not read.
                    if (chapOrPar == 0)
                        getNextChapter(readerWebView);
                    else
                        getNextParagraph(readerWebView);
                }
            });
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the Realm opened in onViewCreated; mRealm must not be queried after this.
        mRealm.close();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position goes in the bundle, while the vehicle and manual go to process-wide
        // singletons that onCreateView reads back.
        outState.putIntArray("paragraphIndexes", paragraphIndexes);
        SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(vehicle);
        OpenManualSingleton.openManualSingleton.setOpenManual(openedManual);
    }
}
