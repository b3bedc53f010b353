/*
 * Full-screen activity, locked to one orientation if asked, that plays a video ad inside an
 * AdWebView. onCreate reads the launch extras set by VideoAdInterstitial, shows a spinner dialog
 * and adds the web view to a white root layout, plus a close button when the video is skippable.
 * Lifecycle callbacks drive playback by running pauseVideo or resumeVideo JavaScript in the page,
 * and the public static flags carry state shared with the launcher. finishVideo and onDestroy
 * report finished() to AyetSdk.mVideoCallback at most once, guarded by callbackPending, and both
 * release the web view.
 */
package com.selnetia.publishersdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selnetia.publishersdk.interfaces.ProgressDisplay;
import com.selnetia.publishersdk.interfaces.RewardedVideoAsyncCallbackHandler;
import com.selnetia.publishersdk.interfaces.RewardedVideoCallbackHandler;

import unnamed.CloseButton;
import unnamed.DeviceHelper;
import unnamed.VideoAdType;

public class VideoActivity extends Activity implements ProgressDisplay {
    private ProgressDialog progressDialog;
    private RelativeLayout rootLayout;
    private String videoProvider = "";
    /**
     * Compared against VideoAdType names in the close-button handler to decide whether an abort is
     * reported.
     */
    private String videoType = VideoAdType.VIDEO_AD.name();
    /**
     * When false, Back and the progress dialog's Back key are ignored and no close button is
     * added, so the user cannot leave early.
     */
    protected boolean skippable = false;
    private String clickCacheId = "";
    // Extra video_orientation: FLAG_ORIENTATION_LANDSCAPE or FLAG_ORIENTATION_PORTRAIT forces that orientation, anything else leaves it unchanged
    private int videoOrientation = 0;
    private CloseButton closeButton;

    // Shared video state
    public static boolean callbackPending = false;
    public static boolean rewardGranted = false;
    public static boolean videoFinished = false;
    /**
     * While set, the close button reports no abort, and pause and resume send no JavaScript to the
     * page.
     */
    public static boolean rewardAborted = false;
    public static boolean isPaused = false;
    public static boolean isResumePending = false;
    public static int initialDelayMillis = 5000;
    public static int timeoutMillis = 10000;

    AdWebView webView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read launch parameters from the intent
        try {
            videoProvider = getIntent().getStringExtra("video_provider");
        } catch (Exception ex) {
        }

        // If a read throws, fields not yet assigned in this block keep their defaults.
        try {
            videoType = getIntent().getStringExtra("video_type");
            skippable = getIntent().getBooleanExtra("video_skippable", false);
            videoOrientation = getIntent().getIntExtra("video_orientation", 0);
        } catch (Exception ex) {
        }

        if (videoOrientation == AyetSdk.FLAG_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (videoOrientation == AyetSdk.FLAG_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // requestWindowFeature must come before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        showProgressDialog();

        // Main settings
        rootLayout = new RelativeLayout(this);
        rootLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        this.setContentView(rootLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        VideoConfig videoConfig = new VideoConfig(DeviceHelper.getDeviceInfo(this), DeviceHelper.getScreenWidth(this), DeviceHelper.getScreenHeight(this));
        String videoId = "";
        try {
            videoId = getIntent().getStringExtra("video_cache_id");
            clickCacheId = getIntent().getStringExtra("video_click_cache_id");
        } catch (Exception ex) {
        }
        rootLayout.removeAllViews();
        webView = new AdWebView(this, videoConfig, videoId, videoType, clickCacheId);
        webView.setBackgroundColor(Color.BLACK);
        rootLayout.addView(webView);
        // The close button is added after the web view, so it is drawn on top of it.
        if (skippable) {
            initCloseButton();
        }
    }

    /**
     * Builds a 25 dp square close button. If the ad is either rewarded type, the video has not
     * completed and no abort was recorded, a click tells the matching rewarded callback handler
     * that the reward was aborted. Every click then ends through finishVideo.
     */
    protected void initCloseButton() {
        closeButton = new CloseButton(getBaseContext());
        int size = DeviceHelper.dpToPx(getBaseContext(), 25);
        closeButton.getLayoutParams().width = size;
        closeButton.getLayoutParams().height = size;
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((videoType.equals(VideoAdType.VIDEO_REWARDED_AD.name()) || videoType.equals(VideoAdType.VIDEO_REWARDED_AD_ASYNC.name()))
                        && !webView.videoCompleted && !rewardAborted) {
                    if (AyetSdk.mVideoCallback instanceof RewardedVideoCallbackHandler) {
                        ((RewardedVideoCallbackHandler) AyetSdk.mVideoCallback).aborted();
                    } else if (AyetSdk.mVideoCallback instanceof RewardedVideoAsyncCallbackHandler) {
                        ((RewardedVideoAsyncCallbackHandler) AyetSdk.mVideoCallback).aborted();
                    }
                }
                finishVideo();
            }
        });
        if (rootLayout != null) rootLayout.addView(closeButton);
    }

    @Override
    public void showProgressDialog() {
        this.progressDialog = new ProgressDialog(this);
        try {
            this.progressDialog.show();
        } catch (Exception ex) {
        }
        this.progressDialog.setCancelable(false);
        this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        ProgressBar progressBar = new ProgressBar(this);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        this.progressDialog.addContentView(progressBar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        this.progressDialog.setIndeterminateDrawable(null);

        this.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back on the spinner ends the video only when skippable, and every key is
                // consumed either way.
                if (keyCode == KeyEvent.KEYCODE_BACK && skippable) {
                    dialog.dismiss();
                    finishVideo();
                }
                return true;
            }
        });
    }

    @Override
    public void hideProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back cannot finish a non-skippable video.
        if (skippable) {
            finishVideo();
        }
    }

    public void finishVideo() {
        if (AyetSdk.mVideoCallback != null && callbackPending) {
            AyetSdk.mVideoCallback.finished();
        }
        // Cleared before finish() so the onDestroy that follows does not report finished() a
        // second time.
        callbackPending = false;
        this.finish();
        // releaseWebView nulls webView, so the later call from onDestroy only clears the layout.
        releaseWebView();
    }

    @Override
    protected void onPause() {
        super.onPause(); // Always call the superclass method first
        // Both flags are static, so they reflect the most recent VideoActivity instance.
        isPaused = true;
        isResumePending = true;
        // Pauses the page's video through JavaScript while the activity is paused; skipped once a
        // reward abort is recorded.
        if (webView != null && !rewardAborted) webView.loadUrl("javascript:pauseVideo()");
    }

    @Override
    protected void onResume() {
        super.onResume(); // Always call the superclass method first
        isPaused = false;
        isResumePending = false;
        if (webView != null && !rewardAborted) webView.loadUrl("javascript:resumeVideo()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AyetSdk.mVideoCallback != null && callbackPending) {
            AyetSdk.mVideoCallback.finished();
        }
        callbackPending = false;
        hideProgressDialog();
        releaseWebView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Detaches the web view from the layout first, then blanks, pauses and destroys it. Setting
     * the field to null makes later calls skip this block and stops onPause and onResume from
     * sending JavaScript.
     */
    public void releaseWebView() {
        rootLayout.removeAllViews();
        if (webView != null) {
            webView.clearHistory();
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();
            webView.destroy();
            webView = null;
        }
    }

}
