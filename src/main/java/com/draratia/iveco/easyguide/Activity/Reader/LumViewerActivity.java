/*
 * Shows one paragraph of the selected LUM manual in a WebView and lets the reader move by
 * paragraph or chapter, change text zoom and toggle a bookmark stored in the user Realm. onCreate
 * takes the [chapter, paragraph] pair and the mode from the intent extras or the saved state.
 * initUI then wires the views and calls init, which records the position in the shared
 * IndexesHolder, builds the page HTML through setNexts and refreshes the button states. Every
 * navigation handler and the JavaScript bridge end in init. The Realm opened in onCreate is shared
 * by the bookmark methods and closed in onDestroy.
 */
package com.draratia.iveco.easyguide.Activity.Reader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.draratia.iveco.easyguide.Activity.BaseActivity;
import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.Model.Bookmark;
import com.draratia.iveco.easyguide.Model.Lum.LumParagraph;
import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.IndexesHolder.IndexesHolder;
import com.draratia.iveco.easyguide.Service.Lum.LumSingleton;
import com.draratia.iveco.easyguide.Service.OpenManualSingleton.OpenManualSingleton;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SendAnalyticsData;
import com.draratia.iveco.easyguide.Service.Utility.Utils;

import io.realm.Realm;
import io.realm.RealmList;

public class LumViewerActivity extends BaseActivity {
    private TextView toolbarTitle;
    private TextView mToolbarManualTitle;
    private WebView readerWebView;
    private String manualPath;
    private Manual openedManual;
    /**
     * Two entries, chapter then paragraph; init writes the current position back into it, so it
     * always mirrors chapterIndex and paragraphIndex after the first init. It must be set, with at
     * least two entries, before initUI runs.
     */
    private int[] paragraphIndexes;
    /**
     * "az" makes init store indexes mapped through getAZIndexes in IndexesHolder; any other value
     * stores them unchanged.
     */
    private String mode;
    private int chapterIndex;
    private int paragraphIndex;
    /**
     * Stays 0 when selectedLum has no Lum; init's button checks against chaptersCount - 1 then
     * match no chapter.
     */
    private int chaptersCount;
    private ImageButton mChapBack;
    private ImageButton mParBack;
    private ImageButton mParNext;
    private ImageButton mChapNext;
    private Button mZoomOut;
    private Button mZoomIn;
    private ImageView mBookmarkHandler;
    private View mParagraphSelector;
    /**
     * Read only in onBackPressed to decide whether MainActivity is started again.
     */
    private boolean fromBookmarks = false;
    private Realm mRealm;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lum_viewer);
        context = this;

        if (LumSingleton.selectedLum.getLum() != null) {
            chaptersCount = LumSingleton.selectedLum.getLum().getChaptersCount();
        }

        mRealm = RealmSettings.open(RealmSettings.RealmType.USER, this.context);

        openedManual = OpenManualSingleton.openManualSingleton.getOpenManual();
        if (getIntent().getExtras() != null) {
            paragraphIndexes = getIntent().getIntArrayExtra("paragraphIndexes");
            mode = getIntent().getStringExtra("mode");
            fromBookmarks = getIntent().getExtras().getBoolean("fromBookmarks");
        }

        // Read after the intent so a recreated activity resumes at the position saved in
        // onSaveInstanceState rather than the one it was launched with; fromBookmarks is not saved
        // and still comes from the intent.
        if (savedInstanceState != null) {
            paragraphIndexes = savedInstanceState.getIntArray("paragraphIndexes");
            mode = savedInstanceState.getString("mode");
        }

        // A missing or empty mode falls back to the table-of-contents mode.
        if (mode == null || mode.equals("")) {
            mode = "table_of_content";
        }

        // Used as the base URL in loadHTML, so relative resource paths in the paragraph HTML
        // resolve against the manual's folder on device storage.
        manualPath = openedManual.getPathOnDeviceStorage();

        initUI();
    }

    private void initUI() {
        readerWebView = findViewById(R.id.readerwebview);
        mParagraphSelector = findViewById(R.id.paragraph_selector);
        LinearLayout fixedButtons = findViewById(R.id.fixedButtons);
        mChapBack = findViewById(R.id.prev_chapter_button);
        mParBack = findViewById(R.id.prev_paragraph_button);
        mParNext = findViewById(R.id.next_paragraph_button);
        mChapNext = findViewById(R.id.next_chapter_button);
        mToolbarManualTitle = findViewById(R.id.toolbar_manual_title);
        mZoomIn = findViewById(R.id.zoom_in);
        mZoomOut = findViewById(R.id.zoom_out);
        mBookmarkHandler = findViewById(R.id.bookmark_handler);

        mZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomOut(view);
            }
        });

        mZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomIn(view);
            }
        });

        mBookmarkHandler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBookmark(view);
            }
        });

        // All four navigation buttons start greyed; init clears the filter on those that apply to
        // the current position.
        mChapBack.setColorFilter(getResources().getColor(R.color.grayPrimary));
        mParBack.setColorFilter(getResources().getColor(R.color.grayPrimary));
        mParNext.setColorFilter(getResources().getColor(R.color.grayPrimary));
        mChapNext.setColorFilter(getResources().getColor(R.color.grayPrimary));

        final Toolbar toolbar = findViewById(R.id.viewer_toolbar);
        setSupportActionBar(toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        WebView.setWebContentsDebuggingEnabled(true);
        readerWebView.getSettings().setJavaScriptEnabled(true);
        readerWebView.getSettings().setAllowFileAccess(true);
        readerWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        // Pinch zoom stays available while the on-screen zoom controls are hidden.
        readerWebView.getSettings().setBuiltInZoomControls(true);
        readerWebView.getSettings().setDisplayZoomControls(false);
        if (Utils.isLargeScreen(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ImageButton expandReader = findViewById(R.id.expand_reader);
            expandReader.setImageDrawable(getResources().getDrawable(R.drawable.ic_fullscreen_close));
        }
        // After every load, a script sets an 8% top margin on the body; "void 0" makes the
        // javascript: URL evaluate to undefined, so the page is not replaced by the assigned
        // string.
        readerWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                readerWebView.loadUrl("javascript:document.body.style.marginTop=\"8%\"; void 0");
            }
        });
        // Opens the starting position; init also sets the bookmark icon.
        init(paragraphIndexes[0], paragraphIndexes[1]);
        if (isParagraphSavedInBookmarks(paragraphIndexes)) {
            mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_on));
        }
    }

    /**
     * Builds a list of [chapter, paragraph] and compares it with equals against the index list of
     * each bookmark of the opened manual; returns true if any matches. The manual must be stored
     * in the user Realm under openedManual's id, since findFirst's result is used without a check.
     */
    private boolean isParagraphSavedInBookmarks(int[] paragraphIndexes) {
        boolean isBookmark = false;
        RealmList<Integer> indexes = new RealmList<>();
        indexes.add(paragraphIndexes[0]);
        indexes.add(paragraphIndexes[1]);

        Manual manual = mRealm.where(Manual.class).equalTo("id", openedManual.getId()).findFirst();
        RealmList<Bookmark> bookmarks = manual.getBookmarks();
        if (bookmarks != null) {
            for (int i = 0; i < bookmarks.size(); i++) {
                if (indexes.equals(bookmarks.get(i).getIndexes())) {
                    isBookmark = true;
                }
            }
        }

        return isBookmark;
    }

    /**
     * Toggles the bookmark for the current position. Adding creates a Bookmark with the indexes
     * plus the chapter and paragraph titles and appends it inside one transaction; removing
     * deletes every matching entry. Both paths then re-save the user, send it to the backend and
     * update the icon.
     */
    private void handleBookmark(View view) {
        RealmList<Integer> indexes = new RealmList<>();
        indexes.add(paragraphIndexes[0]);
        indexes.add(paragraphIndexes[1]);
        if (!isParagraphSavedInBookmarks(this.paragraphIndexes)) {
            Bookmark bookmark = new Bookmark();
            bookmark.setIndexes(indexes);

            mRealm.beginTransaction();
            Manual manual = mRealm.where(Manual.class).equalTo("id", openedManual.getId()).findFirst();
            // A manual that has no bookmark list yet gets an empty one so the add below has a
            // target.
            if (manual.getBookmarks() == null) {
                manual.setBookmarks(new RealmList<Bookmark>());
            }
            // Titles are looked up with the chapterIndex and paragraphIndex fields, which init
            // keeps equal to paragraphIndexes.
            bookmark.setChapterName(LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getTitle());
            bookmark.setParagraphName(LumSingleton.selectedLum.getLum().getChapter(chapterIndex)
                    .getParagraph(paragraphIndex).getTitle());
            manual.getBookmarks().add(bookmark);
            mRealm.insertOrUpdate(manual);
            mRealm.commitTransaction();

            // The user object is saved again and sent through SendAnalyticsData after the bookmark
            // change is committed.
            UserDataManager userDataManager = new UserDataManager(mRealm);
            User user = userDataManager.getUser();
            userDataManager.save(user);
            SendAnalyticsData.sendUserObjectToBackend(context, user);

            mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_on));
        } else {
            Manual manual = mRealm.where(Manual.class).equalTo("id", openedManual.getId()).findFirst();
            RealmList<Bookmark> bookmarks = manual.getBookmarks();

            // Each match is deleted in its own transaction. This also clears any duplicates
            // created earlier; walked from the end, so a deletion skips no element.
            for (int i = bookmarks.size() - 1; i >= 0; i--) {
                if (indexes.equals(bookmarks.get(i).getIndexes())) {
                    mRealm.beginTransaction();
                    manual.getBookmarks().get(i).deleteFromRealm();
                    mRealm.insertOrUpdate(manual);
                    mRealm.commitTransaction();
                }
            }

            UserDataManager userDataManager = new UserDataManager(mRealm);
            User user = userDataManager.getUser();
            userDataManager.save(user);
            SendAnalyticsData.sendUserObjectToBackend(context, user);

            mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_off));
        }

    }

    /**
     * Moves the reader to the given position. The fields and paragraphIndexes are updated first
     * because setNexts, the button rules and the bookmark check all read them; for example init(2,
     * 0) leaves chapterIndex 2, paragraphIndex 0 and paragraphIndexes {2, 0}.
     */
    private void init(int chapterIndex, int paragraphIndex) {
        this.chapterIndex = chapterIndex;
        paragraphIndexes[0] = this.chapterIndex;
        this.paragraphIndex = paragraphIndex;
        paragraphIndexes[1] = this.paragraphIndex;

        IndexesHolder openedIndexesHolder = IndexesHolder.indexesHolder;
        openedIndexesHolder.setCurrentMode(mode);

        int[] currentIndexes = new int[]{chapterIndex, paragraphIndex};
        // In "az" mode IndexesHolder receives the pair converted by getAZIndexes instead of the
        // raw chapter and paragraph.
        if (openedIndexesHolder.getCurrentMode().equals("az")) {
            openedIndexesHolder.setCurrentIndexes(LumSingleton.selectedLum.getAZIndexes(currentIndexes[0], currentIndexes[1]));
        } else {
            openedIndexesHolder.setCurrentIndexes(currentIndexes);
        }

        LumParagraph paragraph = LumSingleton.selectedLum.getParagraphByIndexes(this.chapterIndex, this.paragraphIndex);
        final String finalHTML = setNexts(paragraph.getHTML());
        final String currentTitle = paragraph.getTitle();
        // Every caller here is already on the UI thread, so the runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadHTML(finalHTML);
                toolbarTitle.setText(currentTitle);
                if (mToolbarManualTitle != null) {
                    // On small screens the second toolbar line shows the chapter title under the
                    // paragraph title.
                    if (!Utils.isLargeScreen(LumViewerActivity.this)) {
                        mToolbarManualTitle.setText(LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getTitle());
                    }
                }

                // Three checks run in order and later ones override earlier: any chapter before
                // the last enables all four buttons; the last chapter disables next-chapter, and
                // next-paragraph on its final paragraph; chapter 0 disables previous-chapter, and
                // previous-paragraph on its first paragraph. With 3 chapters at (0, 0), the first
                // check enables everything and the third greys both back buttons. With 1 chapter
                // at its last paragraph, both next and both back buttons end disabled.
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

                // Re-checked on every move so the icon matches the newly shown paragraph.
                if (isParagraphSavedInBookmarks(paragraphIndexes)) {
                    mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_on));
                } else {
                    mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_off));
                }
            }
        });
    }

    private void loadHTML(String html) {
        // The MIME type is text/html, and encoding and history URL are left null.
        readerWebView.loadDataWithBaseURL("file://" + manualPath, html, "text/html", null, null);
    }

    // Adds links to the next paragraph and next chapter before the closing body tag.
    private String setNexts(String html) {
        // An empty title means no link of that kind is added.
        String nextParagraph = "";
        String nextChapter = "";

        // At the last paragraph of the last chapter both titles stay empty. Otherwise, at a
        // chapter's final paragraph the next title is the first paragraph of the following
        // chapter; for example, with 4 paragraphs in chapter 1, position (1, 3) links to chapter
        // 2, paragraph 0.
        if (!(chapterIndex == chaptersCount - 1 && paragraphIndex == LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getParagraphsCount() - 1)) {
            if (LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getParagraphsCount() - 1 == paragraphIndex) {
                nextParagraph = LumSingleton.selectedLum.getLum().getChapter(chapterIndex + 1).getParagraph(0).getTitle();
            } else {
                nextParagraph = LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getParagraph(paragraphIndex + 1).getTitle();
            }

            // A next-chapter title is only taken when a later chapter exists.
            if (chapterIndex < chaptersCount - 1) {
                if (LumSingleton.selectedLum.getLum().getChaptersCount() - 1 == chapterIndex) {
                    nextChapter = "-";
                } else {
                    nextChapter = LumSingleton.selectedLum.getLum().getChapter(chapterIndex + 1).getTitle();
                }
            }
        }

        // String.replace changes every "</body>" occurrence, and HTML without one gets nothing
        // appended. The paragraph link calls next(1) and the chapter link next(0); the appended
        // script forwards both to the Android bridge.
        return html.replace("</body>", "<br/>\n" +
                "<div style=\"padding-bottom:5em;\">\n" +
                (!nextParagraph.equals("") ? "<div>\n" +
                        "\t<p>\n" +
                        "\t\t<img src=\"file:///android_res/drawable/nextparagraph.png\" style=\"height: 0.7em; width: 0.5em;\"/> " + getResources().getString(R.string.next_paragraph) + "\n" +
                        "\t</p>\n" +
                        "\t<div style=\"margin-top: -0.8em; text-decoration: none; font-weight: normal; color: #004B93;\" onclick=\"next(1)\">" +
                        "\t\t" + nextParagraph +
                        "</div>\n" +
                        "</div>\n" : "") +
                (!nextChapter.equals("") ? "<div>\n" +
                        "\t<p style=\"padding-top: 0.5em;\">\n" +
                        "\t\t<img src=\"file:///android_res/drawable/nextchapter.png\" style=\"height: 0.7em; width: 0.7em;\"/> " + getResources().getString(R.string.next_chapter) + "\n" +
                        "\t</p>\n" +
                        "\t<div style=\"margin-top: -0.8em; text-decoration: none; font-weight: normal; color: #004B93;\" onclick=\"next(0)\">" +
                        "\t\t" + nextChapter +
                        "</div>\n" +
                        "<br/>\n" +
                        "<br/>\n" +
                        "</div>\n" +
                        "</div>" : "") +
                "<script>\n" +
                "\tfunction next(chapOrPar) {\n" +
                "\t\tAndroid.next(chapOrPar);\n" +
                "\t};\n" +
                "</script>" + "</body>");
    }

    /**
     * Does nothing at chapter 0; otherwise opens the first paragraph of the previous chapter.
     */
    public void getPrevChapter(View view) {
        if (chapterIndex != 0) {
            int prevChapterIndex = chapterIndex - 1;
            init(prevChapterIndex, 0);
        }
    }

    /**
     * Does nothing at the very first paragraph; otherwise selectedLum supplies the previous pair.
     */
    public void getPrevParagraph(View view) {
        if (!(chapterIndex == 0 && paragraphIndex == 0)) {
            int[] prevIndexes = LumSingleton.selectedLum.getPreviousParagraphIndexes(chapterIndex, paragraphIndex);
            init(prevIndexes[0], prevIndexes[1]);
        }
    }

    /**
     * The end check reads the chapter count from the Lum directly, not from chaptersCount; at the
     * last paragraph of the last chapter nothing happens.
     */
    public void getNextParagraph(View view) {
        if (!(chapterIndex == LumSingleton.selectedLum.getLum().getChaptersCount() - 1
                && paragraphIndex == LumSingleton.selectedLum.getLum().getChapter(LumSingleton.selectedLum.getLum().getChaptersCount() - 1)
                .getParagraphsCount() - 1)) {
            int[] nextIndexes = LumSingleton.selectedLum.getNextParagraphIndexes(chapterIndex, paragraphIndex);
            init(nextIndexes[0], nextIndexes[1]);
        }
    }

    /**
     * Does nothing in the last chapter; otherwise opens paragraph 0 of the next one.
     */
    public void getNextChapter(View view) {
        if (chapterIndex != LumSingleton.selectedLum.getLum().getChaptersCount() - 1) {
            int nextChapterIndex = chapterIndex + 1;
            init(nextChapterIndex, 0);
        }
    }

    /**
     * Lowers text zoom by 10 only above 100, so the WebView default of 100 is the floor; reaching
     * 100 greys the zoom-out button.
     */
    public void zoomOut(View view) {
        WebSettings webSettings = readerWebView.getSettings();
        if (webSettings.getTextZoom() > 100) {
            webSettings.setTextZoom(webSettings.getTextZoom() - 10);
            mZoomOut.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            mZoomIn.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        }
        if (webSettings.getTextZoom() == 100) {
            mZoomOut.setTextColor(ContextCompat.getColor(this, R.color.grayPrimary));
        }
    }

    /**
     * Raises text zoom by 10 while it is below 124: 100 goes to 110, 120, then 130, where the
     * check fails and the button greys because 130 is above 120.
     */
    public void zoomIn(View view) {
        WebSettings webSettings = readerWebView.getSettings();
        if (webSettings.getTextZoom() < 124) {
            webSettings.setTextZoom(webSettings.getTextZoom() + 10);
            mZoomIn.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            mZoomOut.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        }
        if (webSettings.getTextZoom() > 120) {
            mZoomIn.setTextColor(ContextCompat.getColor(this, R.color.grayPrimary));
        }
    }

    /**
     * Shows the paragraph selector view; nothing here hides it again.
     */
    public void expandReader(View view) {
        mParagraphSelector.setVisibility(View.VISIBLE);
    }

    /**
     * Wraps body HTML in a page whose style scales images down to at most the page width.
     */
    private String getHtmlData(String bodyHTML) {
        String head = "<head><style>img{max-width: 100%; width:auto; height: auto;}</style></head>";
        return "<html>" + head + "<body>" + bodyHTML + "</body></html>";
    }

    /**
     * Saves the current position from the fields, not the launch extras, plus the mode. The manual
     * is put back in OpenManualSingleton because onCreate reads it from there when the activity is
     * recreated in the same process.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        OpenManualSingleton.openManualSingleton.setOpenManual(openedManual);
        savedInstanceState.putIntArray("paragraphIndexes", new int[]{chapterIndex, paragraphIndex});
        savedInstanceState.putString("mode", mode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm opened in onCreate; no bookmark method may run after this.
        mRealm.close();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity as usual; when it was opened from bookmarks, MainActivity is
        // then started with CLEAR_TOP and a fromBookmarks extra.
        super.onBackPressed();
        if (fromBookmarks) {
            this.finish();
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.putExtra("fromBookmarks", true);
            startActivity(mainIntent);
        }
    }

    /**
     * JavaScript bridge exposed as "Android". Calls to next arrive off the UI thread, so next hands
     * the move to it.
     */
    public class WebAppInterface {
        Context context;

        WebAppInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void next(final int chapOrPar) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 0 means next chapter; any other value, including the 1 sent by the paragraph
                    // link, means next paragraph.
                    if (chapOrPar == 0) {
                        getNextChapter(readerWebView);
                    } else {
                        getNextParagraph(readerWebView);
                    }
                }
            });
        }
    }

}
