package com.draratia.iveco.easyguide.Activity.Reader;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.draratia.iveco.easyguide.Activity.BaseActivity;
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
import com.google.android.material.tabs.TabLayout;
import com.microsoft.appcenter.crashes.Crashes;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.HashMap;

public class LumActivityLandscape extends BaseActivity {

    //Global variables
    private WebView readerWebView;
    private int chapterIndex=-1;
    private int paragraphIndex=-1;
    private Manual openedManual;
    private int[] paragraphIndexes;
    private String mode;
    private TextView toolbarTitle, manualToolbarTitle;
    private ImageButton mChapBack, mParBack, mParNext, mChapNext;
    private Button mZoomIn, mZoomOut;
    private ImageView mBookmarkHandler;
    private Realm mRealm;
    private ImageButton mBookMark;
    private View mParagraphSelector;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private String manualName, manualPath;
    /**
     * Read once when the activity is created; a selectedLum that is null at that moment fails
     * construction, and a later change of LUM is not reflected in this count.
     */
    private int chaptersCount = LumSingleton.selectedLum.getLum().getChaptersCount();
    private int expandTapCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lum_landscape);

        //Open realm instance
        this.mRealm = RealmSettings.open(RealmSettings.RealmType.USER,LumActivityLandscape.this);

        //Get the open manual from the singleton
        OpenManualSingleton openManualSingleton = OpenManualSingleton.openManualSingleton;
        this.openedManual = openManualSingleton.getOpenManual();

        // Intent extras are read first and then overridden by the saved state, so a recreated
        // activity reopens where it was, not where the intent pointed.
        if(getIntent().getExtras()!= null){
            //Get the open paragraph indexes
            paragraphIndexes = getIntent().getIntArrayExtra("paragraphIndexes");
            mode = getIntent().getStringExtra("mode");
            //Check if a bookmark is clicked
            boolean fromBookmarks = getIntent().getExtras().getBoolean("fromBookmarks");
        }

        if(savedInstanceState != null){
            paragraphIndexes = savedInstanceState.getIntArray("paragraphIndexes");
            mode = savedInstanceState.getString("mode");
        }

        // With no mode given, the reader starts in table-of-content mode.
        if(mode == null || mode.equals("")){
            mode = "table_of_content";
        }

        //Get the open manual name
        manualName = openedManual.getName();

        //Get the path of the selected manual in LUM
        manualPath = openedManual.getPathOnDeviceStorage();

        // On a fresh start, or a recreation before any paragraph was open (saved as -1), only the
        // adapter is set and no paragraph is loaded; otherwise the saved paragraph is loaded
        // directly.
        initUI(savedInstanceState);

    }

    private void initUI(final Bundle savedInstance) {
        //Tab stuff
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.pager);
        //Creating our pager adapter
        adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), "");

        //Adding onTabSelectedListener to swipe views
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        mChapBack =  findViewById(R.id.prev_chapter_button);
        mParBack =  findViewById(R.id.prev_paragraph_button);
        mParNext =  findViewById(R.id.next_paragraph_button);
        mChapNext =  findViewById(R.id.next_chapter_button);
        mZoomOut =  findViewById(R.id.zoom_out);
        mZoomIn =  findViewById(R.id.zoom_in);
        mBookMark =  findViewById(R.id.bookmark_handler);
        ImageButton expandReader =  findViewById(R.id.expand_reader);
        mParagraphSelector = findViewById(R.id.paragraph_selector);

        mBookmarkHandler = findViewById(R.id.bookmark_handler);

        //Set the manual name in the action bar top title
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(manualName);

        //Show back arrow it top toolbar
        actionBar.setDisplayHomeAsUpEnabled(true);

        //init colors
        try{
            mChapBack.setColorFilter(getResources().getColor(R.color.grayPrimary));
            mParBack.setColorFilter(getResources().getColor(R.color.grayPrimary));
            mParNext.setColorFilter(getResources().getColor(R.color.grayPrimary));
            mChapNext.setColorFilter(getResources().getColor(R.color.grayPrimary));
            mChapBack.setClickable(false);
            mParBack.setClickable(false);
            mParNext.setClickable(false);
            mChapNext.setClickable(false);
            mZoomOut.setClickable(false);
            mZoomIn.setClickable(false);
            mBookMark.setClickable(false);
        }catch (Exception ex){
            Crashes.trackError(ex,new HashMap<String, String>(){},null);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        SearchView searchView = findViewById(R.id.search_bar);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Any non-empty query turns the filter on; clearing the text turns it off.
                if(newText != null && !newText.equals("")){
                    IndexesHolder.indexesHolder.setFilterActive(true);
                }else IndexesHolder.indexesHolder.setFilterActive(false);

                //Get the new paragraph indexes and update
                paragraphIndexes = IndexesHolder.indexesHolder.getCurrentIndexes();
                //Get the current mode
                mode = IndexesHolder.indexesHolder.getCurrentMode();

                //Preserve current tab
                int currentIndex = viewPager.getCurrentItem();

                //Re-fill the fragment adapter
                adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), newText);

                //Update the adapter in the ViewPager view
                viewPager.setAdapter(adapter);

                //Adding onTabSelectedListener to swipe views
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

                //Set again the old selected tab
                viewPager.setCurrentItem(currentIndex);

                //Update current paragraph WebView
                loadParagraph(paragraphIndexes,mode);

                return false;
            }
        });

        //Set the adapter
        if(savedInstance == null || paragraphIndexes[0] == -1) viewPager.setAdapter(adapter);
        else loadParagraph(paragraphIndexes,mode);


    }

    /**
     * Compares the chapter and paragraph pair against every bookmark of the opened manual; indexes
     * needs at least two entries, and a manual with a null bookmark list counts as not saved.
     */
    private boolean isParagraphSavedInBookmarks(int[] indexes){

        // A RealmList copy is built so equals can compare it with the RealmList stored in each
        // bookmark.
        RealmList<Integer> copyOfIndexes = new RealmList<>();
        copyOfIndexes.add(indexes[0]);
        copyOfIndexes.add(indexes[1]);

        boolean saved = false;

        Manual manual =  mRealm.where(Manual.class)
                .equalTo("id", openedManual.getId())
                .findFirst();

        RealmList<Bookmark> bookmarks =  manual.getBookmarks();
        if(bookmarks != null){
            for(int i =0; i<bookmarks.size(); i++){
                RealmList<Integer> currentBookmarkIdxs = bookmarks.get(i).getIndexes();
                if(copyOfIndexes.equals(currentBookmarkIdxs)){
                    saved = true;
                }
            }
        }

        return saved;
    }

    /**
     * Toggles the bookmark for the shown paragraph: removes every matching one if present,
     * otherwise adds one, then saves the user and sends it to the backend.
     */
    public void handleBookmark(View view){

        RealmList<Integer> copyOfIndexes = new RealmList<>();
        copyOfIndexes.add(paragraphIndexes[0]);
        copyOfIndexes.add(paragraphIndexes[1]);

        //If a bookmark is present for this paragraph remove it
        if(isParagraphSavedInBookmarks(paragraphIndexes)){
            Manual manual =  mRealm.where(Manual.class)
                    .equalTo("id", openedManual.getId())
                    .findFirst();

            RealmList<Bookmark> bookmarks =  manual.getBookmarks();
            // Walked from the end, so a deletion does not shift an unchecked element into index i.
            for(int i = bookmarks.size() - 1; i >= 0; i--){
                RealmList<Integer> currentBookmarkIdxs = bookmarks.get(i).getIndexes();
                if(copyOfIndexes.equals(currentBookmarkIdxs)){
                    //REMOVE BOOKMARK HERE
                    mRealm.beginTransaction();
                    manual.getBookmarks().get(i).deleteFromRealm();
                    mRealm.insertOrUpdate(manual);
                    mRealm.commitTransaction();
                }
            }
            UserDataManager userDataManager = new UserDataManager(mRealm);
            User user = userDataManager.getUser();
            //Save the operation and send the user object to backend
            userDataManager.save(user);
            SendAnalyticsData.sendUserObjectToBackend(this, user);
            //Set icon to non-favorite (favorite remove action)
            mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_off));

        }else{//Create a new bookmark

            //create a new bookmark object
            Bookmark bookmark = new Bookmark();
            //Set the copy indexes to the object
            bookmark.setIndexes(copyOfIndexes);

            //Put that object in the manual
            mRealm.beginTransaction();
            Manual manual =  mRealm.where(Manual.class)
                    .equalTo("id", openedManual.getId())
                    .findFirst();

            if(manual.getBookmarks() == null){
                manual.setBookmarks(new RealmList<Bookmark>());
            }

            // Titles come from chapterIndex and paragraphIndex, which stay -1 until init has run;
            // the bookmark button is only made clickable in loadParagraph.
            bookmark.setChapterName(LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getTitle());
            bookmark.setParagraphName(LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getParagraph(paragraphIndex).getTitle());

            manual.getBookmarks().add(bookmark);
            mRealm.insertOrUpdate(manual);
            mRealm.commitTransaction();
            UserDataManager userDataManager = new UserDataManager(mRealm);
            User user = userDataManager.getUser();
            //Save the operation and send the user object to backend
            userDataManager.save(user);
            //Send analytics data to backend
            SendAnalyticsData.sendUserObjectToBackend(this, user);
            //Set icon to favorite (favorite action)
            mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_on));
        }

    }

    /**
     * Sets up the WebView, enables the navigation buttons and shows the given paragraph;
     * paragraphIndexes must hold a chapter and a paragraph index.
     */
    public void loadParagraph(int[] paragraphIndexes, String currentMode){

        //Global UI references
        readerWebView = findViewById(R.id.readerwebview);
        readerWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view,String url){
                //When page has finished loading, use a margin that increases readability
                readerWebView.loadUrl("javascript:document.body.style.marginTop=\"8%\"; void 0");
            }
        });

        //Init colors
        this.mChapBack.setClickable(true);
        this.mParBack.setClickable(true);
        this.mParNext.setClickable(true);
        this.mChapNext.setClickable(true);
        this.mZoomOut.setClickable(true);
        this.mZoomIn.setClickable(true);
        this.mBookMark.setClickable(true);

        //JavaScript used for nexts link
        readerWebView.getSettings().setJavaScriptEnabled(true);
        //Allow access to local files
        readerWebView.getSettings().setAllowFileAccess(true);
        // The name "Android" must match the Android.next call in the script that setNexts adds.
        readerWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        //Enable zooming with 2 fingers
        readerWebView.getSettings().setBuiltInZoomControls(true);
        readerWebView.getSettings().setDisplayZoomControls(false);
        readerWebView.getSettings().setLoadWithOverviewMode(true);
        readerWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);


        Toolbar mToolBar = findViewById(R.id.viewer_toolbar);
        this.toolbarTitle = findViewById(R.id.toolbar_title);
        this.manualToolbarTitle = findViewById(R.id.toolbar_manual_title);

        this.paragraphIndexes = paragraphIndexes;

        // Recorded here; init stores it in IndexesHolder.
        this.mode = currentMode;

        init(this.paragraphIndexes[0], this.paragraphIndexes[1]);

        if (isParagraphSavedInBookmarks(this.paragraphIndexes)) {
            mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_on));
        }else{
            mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_off));
        }
    }

    private void init(int chapIndex, int parIndex){
        //Update current paragraph index and set global variable
        chapterIndex = chapIndex;
        // Writes into the array passed to loadParagraph, so the caller's array is changed too;
        // paragraphIndexes must be non-null with at least two entries here.
        paragraphIndexes[0] = chapterIndex;
        paragraphIndex = parIndex;
        paragraphIndexes[1] = paragraphIndex;

        //Update currentMode and indexes in IndexesHolder
        IndexesHolder.indexesHolder.setCurrentMode(mode);
        int[] currentIndexes = {chapIndex,parIndex};
        // In "az" mode the stored indexes are converted by getAZIndexes, so IndexesHolder may hold
        // different numbers than chapterIndex and paragraphIndex.
        if(IndexesHolder.indexesHolder.getCurrentMode().equalsIgnoreCase("az")){
            //If current mode is az convert the indexes to LUM indexes before storing
            IndexesHolder.indexesHolder.setCurrentIndexes(LumSingleton.selectedLum.getAZIndexes(currentIndexes[0],currentIndexes[1]));
        }else{
            IndexesHolder.indexesHolder.setCurrentIndexes(currentIndexes);
        }

        //Notify the paragraphSelectorFragment that the indexes are changed
        for(int i=0; i<getSupportFragmentManager().getFragments().size(); i++){
            Fragment fragment = getSupportFragmentManager().getFragments().get(i);
            if(fragment instanceof ParagraphSelectorFragment){
                fragment.onResume();
            }
        }

        //Get the HTML string to be printed in the webview
        LumParagraph paragraph = LumSingleton.selectedLum.getParagraphByIndexes(chapterIndex, paragraphIndex);
        final String finalHTML = setNexts(paragraph.getHTML());
        //Update title in toolbar
        final String currentTitle = paragraph.getTitle();
        final String currentChapterTitle = LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getTitle();


        //load the chosen paragraph inside webview
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //load the chosen paragraph inside webview
                loadHTML(finalHTML);
                toolbarTitle.setText(currentTitle);
                manualToolbarTitle.setText(currentChapterTitle);

                // Button states are set by overlapping checks in order; the chapterIndex == 0
                // block runs last so its disabling wins for a first chapter that is also the last.
                if(chapterIndex<chaptersCount-1){//If is not in the end
                    //Enable paragraph back, chapter back, paragraph next and chapter next buttons
                    mChapBack.setColorFilter(null);
                    mChapBack.setEnabled(true);

                    mParBack.setColorFilter(null);
                    mParBack.setEnabled(true);

                    mParNext.setColorFilter(null);
                    mParNext.setEnabled(true);

                    mChapNext.setColorFilter(null);
                    mChapNext.setEnabled(true);
                }

                if(chapterIndex == chaptersCount-1){//If is in the end
                    //Enable paragraph back and chapter back, disable chapter next
                    mChapBack.setColorFilter(null);
                    mChapBack.setEnabled(true);

                    mParBack.setColorFilter(null);
                    mParBack.setEnabled(true);

                    mChapNext.setColorFilter(getResources().getColor(R.color.grayPrimary));
                    mChapNext.setEnabled(false);

                    // In the last chapter, next-paragraph is only disabled on the final paragraph;
                    // elsewhere it stays enabled because the next chapter follows.
                    if(paragraphIndex == LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getParagraphsCount()-1){
                        //Disable the paragraph next
                        mParNext.setColorFilter(getResources().getColor(R.color.grayPrimary));
                        mParNext.setEnabled(false);
                    }else{
                        mParNext.setColorFilter(null);
                        mParNext.setEnabled(true);
                    }
                }

                if(chapterIndex ==0){
                    //Disable chapter back
                    mChapBack.setColorFilter(getResources().getColor(R.color.grayPrimary));
                    mChapBack.setEnabled(false);

                    if(paragraphIndex == 0){
                        mParBack.setColorFilter(getResources().getColor(R.color.grayPrimary));
                        mParBack.setEnabled(false);
                    }else{
                        mParBack.setColorFilter(null);
                        mParBack.setEnabled(true);
                    }
                }

                if (isParagraphSavedInBookmarks(paragraphIndexes)) {
                    mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_on));
                }else{
                    mBookmarkHandler.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_off));
                }
            }
        });
    }

    //LoadHTML into the webview
    private void loadHTML(String html){
        //Urls are relative to path of opened manual in LUM
        readerWebView.loadDataWithBaseURL("file://"+manualPath, html, "text/html", null, null);
    }

    //Load nexts link
    private String setNexts(String html){
        // An empty string means "no link": the HTML builder below skips a block whose title is
        // empty.
        String nextChapter = "";
        String nextParagraph = "";
        //If last paragraph of the Lum is reached, don't show the next paragraph
        if(chapterIndex == chaptersCount-1 && paragraphIndex == LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getParagraphsCount()-1){
            nextParagraph = "";
        }else{//According to chapter and paragraph On other cases, setNext chapter and next paragraph values.
            // On the last paragraph of a chapter the next paragraph is the first one of the
            // following chapter; the last paragraph of the last chapter was handled above.
            if(LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getParagraphsCount()-1 == paragraphIndex){
                nextParagraph = LumSingleton.selectedLum.getLum().getChapter(chapterIndex+1).getParagraph(0).getTitle();
            }else{
                nextParagraph = LumSingleton.selectedLum.getLum().getChapter(chapterIndex).getParagraph(paragraphIndex+1).getTitle();
            }
        }

        if(chapterIndex < chaptersCount-1){
            // Only true when the cached chaptersCount differs from the current LUM's count, since
            // the outer test already excludes the last chapter.
            if(LumSingleton.selectedLum.getLum().getChaptersCount()-1 == chapterIndex){
                nextChapter = "-";
            }else{
                nextChapter = LumSingleton.selectedLum.getLum().getChapter(chapterIndex+1).getTitle();
            }
        }else{
            nextChapter = "";
        }

        // Appends the next-paragraph and next-chapter links plus a next() script just before the
        // closing body tag; HTML without a "</body>" tag is returned unchanged and shows no links.
        html = html.replace("</body>",
                "" +
                        "<br/>\n" +
                        "<div style=\"padding-bottom:5em;\">\n" +
                            //NextParagraph button
                            (nextParagraph.equals("")? "" : "<div>\n" +
                            "\t<p>\n" +
                            "\t\t<img src=\"file:///android_res/drawable/nextparagraph.png\" style=\"height: 0.7em; width: 0.5em;\"/> " + getResources().getString(R.string.next_paragraph) + "\n" +
                            "\t</p>\n" +
                            "\t<div style=\"margin-top: -0.8em; text-decoration: none; font-weight: normal; color: #004B93;\" onclick=\"next(1)\">"+
                                "\t\t"+nextParagraph + "</div>\n" +
                        "</div>\n") +
                        //NextChapter button
                        (nextChapter.equals("")? "" : "<div>\n" +
                        "\t<p style=\"padding-top: 0.5em;\">\n" +
                        "\t\t<img src=\"file:///android_res/drawable/nextchapter.png\" style=\"height: 0.7em; width: 0.7em;\"/> " + getResources().getString(R.string.next_chapter) + "\n" +
                        "\t</p>\n" +
                        "\t<div style=\"margin-top: -0.8em; text-decoration: none; font-weight: normal; color: #004B93;\" onclick=\"next(0)\">"+
                        "\t\t"+nextChapter + "</div>\n<br/>\n<br/>\n</div>\n</div>") +
                        "<script>\n" +
                        "\tfunction next(chapOrPar) {\n" +
                        "\t\tAndroid.next(chapOrPar);\n" +
                        "\t};\n" +
                        "</script>"+
                    "</body>");

        return html;
    }

    public void getPrevChapter(View view)
    {
        //Initialize the previous chapter, if any
        if(chapterIndex!=0)
        {
            init(chapterIndex - 1, 0);
        }
    }


    public void getPrevParagraph(View view)
    {
        //If the user has not pressed the "Back" button on the first paragraph
        if(chapterIndex!=0 || paragraphIndex!=0)
        {
            int[] indexes = LumSingleton.selectedLum.getPreviousParagraphIndexes(chapterIndex,paragraphIndex);
            this.init(indexes[0], indexes[1]);
        }
    }

    public void getNextParagraph(View view)
    {
        //If the paragraph shown is not the last paragraph of the LUM
        if(!(chapterIndex==LumSingleton.selectedLum.getLum().getChaptersCount()-1 && paragraphIndex==LumSingleton.selectedLum.getLum().getChapter(LumSingleton.selectedLum.getLum().getChaptersCount()-1).getParagraphsCount()-1)) {
            //Initialize the next paragraph
            int[] indexes = LumSingleton.selectedLum.getNextParagraphIndexes(chapterIndex,paragraphIndex);
            this.init(indexes[0],indexes[1]);
        }
    }

    public void getNextChapter(View view)
    {
        //If there is at least a chapter after the current chapter
        if(!(chapterIndex==LumSingleton.selectedLum.getLum().getChaptersCount()-1)) {

            //Initialize the next chapter
            init(this.chapterIndex + 1, 0);
        }
    }

    public void zoomOut(View view){
        WebSettings settings =  readerWebView.getSettings();
        // Text zoom goes down in steps of 10 and not below 100; starting from 100 it stays at 100
        // and only the gray color is set.
        if(settings.getTextZoom() > 100){

            settings.setTextZoom(settings.getTextZoom() - 10);

            mZoomOut.setTextColor(ContextCompat.getColor(this,R.color.colorAccent));
            mZoomIn.setTextColor(ContextCompat.getColor(this,R.color.colorAccent));

        }
        if(settings.getTextZoom()==100){mZoomOut.setTextColor(ContextCompat.getColor(this,R.color.grayPrimary));}
    }

    public void zoomIn(View view){
        WebSettings settings =  readerWebView.getSettings();
        // Steps of 10 from 100 give 110, 120, 130; 130 is the largest value reached, and above 120
        // the zoom-in label turns gray.
        if(settings.getTextZoom() < 124){

            settings.setTextZoom(settings.getTextZoom()+10);
            mZoomIn.setTextColor(ContextCompat.getColor(this,R.color.colorAccent));
            mZoomOut.setTextColor(ContextCompat.getColor(this,R.color.colorAccent));

        }
        if(settings.getTextZoom()>120){mZoomIn.setTextColor(ContextCompat.getColor(this,R.color.grayPrimary));}
    }

    public void expandReader(View view){
        if(chapterIndex!=-1) {
            // Odd counts hide the paragraph selector and even counts show it again, so each tap
            // toggles; nothing happens before a paragraph is loaded.
            if (expandTapCount % 2 != 0) {
                mParagraphSelector.setVisibility(View.GONE);
            } else {
                mParagraphSelector.setVisibility(View.VISIBLE);
            }
            expandTapCount++;
        }
    }

    public void goBack(View view){
        onBackPressed();
    }

    //Class definition and implementation for interfacing Java and Javascript
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void next(final int chapOrPar) {
            // Bridge calls arrive off the UI thread; the move runs on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(chapOrPar == 0) {
                        getNextChapter(readerWebView);
                    }else{
                        getNextParagraph(readerWebView);
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Save the open manual to the singleton
        OpenManualSingleton openManualSingleton = OpenManualSingleton.openManualSingleton;
        // The manual goes back into the singleton because only indexes and mode fit in the bundle,
        // and onCreate reads the manual from the singleton.
        openManualSingleton.setOpenManual(this.openedManual);
        //Save the open indexes to bundle
        int[] indexes = new int[2];
        // Only the chapter and paragraph indexes plus the mode are kept; onCreate reads them back
        // under the same keys.
        indexes[0] = chapterIndex;
        indexes[1] = paragraphIndex;
        outState.putIntArray("paragraphIndexes",indexes);
        //Save the current mode i.e. (indexes or az or search string)
        outState.putString("mode",mode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRealm.close();
    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }
}
