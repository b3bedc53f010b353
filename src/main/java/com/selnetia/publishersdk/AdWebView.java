/*
 * Plays a video ad in a WebView that points at the service's player page. The constructor builds
 * the page address from ApiClient.baseUrl, the video cache id, type and click id, and the device
 * facts from VideoConfig. It also adds a "SdkVideo" bridge object, through which the page sets
 * videoCompleted and asks the hosting activity to finish. When the page finishes loading, the
 * host's progress indicator is hidden if the host implements ProgressDisplay.
 */
package com.selnetia.publishersdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnetia.publishersdk.interfaces.ProgressDisplay;

import java.net.URLEncoder;

import unnamed.ApiClient;

/**
 * Plays a video in the service's player page. The page calls the "SdkVideo" interface when the
 * video has completed and when it is to be closed.
 */
public class AdWebView extends WebView {
    /**
     * Starts false and is only ever set to true, by the page calling completed(); nothing in this
     * class resets it.
     */
    public boolean videoCompleted = false;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public AdWebView(final Activity activity, VideoConfig videoConfig, String videoId, String videoType, String clickCacheId) {
        super(activity);
        getSettings().setJavaScriptEnabled(true);
        // Lets the player page start playback without a user tap.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        // The page reaches PageInterface under the name "SdkVideo"; only methods marked
        // @JavascriptInterface are visible to it.
        addJavascriptInterface(new PageInterface(activity), "SdkVideo");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (activity instanceof ProgressDisplay) {
                    ((ProgressDisplay) activity).hideProgressDialog();
                }
            }
        });
        try {
            // Null ids become empty strings because URLEncoder.encode does not accept null. If
            // building the address throws, nothing is loaded and the constructor still returns
            // normally.
            loadUrl(ApiClient.baseUrl + "Offers/video_player?video_cache_id=" + URLEncoder.encode(videoId == null ? "" : videoId, "UTF-8")
                    + "&video_type=" + URLEncoder.encode(videoType == null ? "" : videoType, "UTF-8")
                    + "&click_id=" + URLEncoder.encode(clickCacheId == null ? "" : clickCacheId, "UTF-8")
                    + "&device_info=" + URLEncoder.encode(videoConfig.getDeviceInfo(), "UTF-8")
                    + "&screen_width=" + videoConfig.getScreenWidth()
                    + "&screen_height=" + videoConfig.getScreenHeight());
        } catch (Exception ex) {
        }
    }

    /**
     * The calls the player page makes.
     */
    public class PageInterface {
        private final Activity activity;

        PageInterface(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void completed() {
            videoCompleted = true;
        }

        @JavascriptInterface
        public void close() {
            // JavascriptInterface calls arrive on a WebView background thread, so finishing the
            // activity is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hosts other than VideoActivity ignore the page's close request.
                    if (activity instanceof VideoActivity) {
                        ((VideoActivity) activity).finishVideo();
                    }
                }
            });
        }
    }
}
