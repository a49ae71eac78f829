/*
 * Plays a video by loading the address passed in the "videoUrl" extra into a WebView with
 * JavaScript enabled. Browser keeps every navigation inside that WebView. CustomWebClient handles
 * HTML5 fullscreen by laying the player's view over the window's decor view, and it restores the
 * saved system UI flags and orientation when fullscreen ends. The action bar's up arrow behaves
 * like the back key.
 */
package com.draratia.iveco.easyguide.Activity.Vehicles.DownloadManual;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import com.draratia.iveco.easyguide.Activity.BaseActivity;
import com.draratia.iveco.easyguide.R;

public class VideoPlayerActivity extends BaseActivity {

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        // The action bar must come from the activity's theme; this call returns null without one.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.video));
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        // VideoAdapter supplies this extra; without extras the bundle is null.
        String videoUrl = bundle.getString("videoUrl");

        WebView myWebView = (WebView)findViewById(R.id.video_player_webview);
        //set web view background- Transparent
        myWebView.setBackgroundColor(0x00000000);
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.getSettings().setJavaScriptEnabled(true);
        // This replaces the WebViewClient set a few lines above, so Browser is the client in
        // effect.
        myWebView.setWebViewClient(new Browser());
        myWebView.setWebChromeClient(new CustomWebClient());
        myWebView.loadUrl(videoUrl);
    }

    public class CustomWebClient extends WebChromeClient {

        /**
         * To support video HTML5
         */
        private View mCustomView;
        /**
         * These fields carry the fullscreen view, its callback, and the saved orientation and UI
         * flags from onShowCustomView to onHideCustomView.
         */
        private CustomViewCallback mCustomViewCallback;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;
        protected FrameLayout mFullscreenContainer;


        public CustomWebClient(){

        }

        /* (non-Javadoc)
         * @see android.webkit.WebChromeClient#getDefaultVideoPoster()
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            if (VideoPlayerActivity.this == null) {
                return null;
            }
            // The WebView shows this bitmap in the video element before playback starts.
            return BitmapFactory.decodeResource(VideoPlayerActivity.this.getApplicationContext().getResources(), R.drawable.default_video_poster);
        }

        /* (non-Javadoc)
         * @see android.webkit.WebChromeClient#onHideCustomView()
         */
        @Override
        public void onHideCustomView() {

            ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            VideoPlayerActivity.this.setRequestedOrientation(this.mOriginalOrientation);
            // This relies on onShowCustomView having stored the callback. The WebView is told
            // fullscreen ended only after the window state has been restored.
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        /* (non-Javadoc)
         * @see android.webkit.WebChromeClient#onShowCustomView(android.view.View, android.webkit.WebChromeClient.CustomViewCallback)
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A show request while a view is already fullscreen acts as a toggle: it ends
            // fullscreen and does not show the new view.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            // The current UI flags and orientation are saved before anything changes so that
            // onHideCustomView can put them back.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = VideoPlayerActivity.this.getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The view has just been added filling the decor view, and the window's UI flags are
            // now set to a fixed value that hiding later replaces with the saved one.
            getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }

    class Browser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the address here keeps the page in this WebView and
            // stops the system from handing the link to another app.
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, so it closes the screen exactly like the
            // back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
