/*
 * Collects the settings for one video ad and launches VideoActivity with them. The constructor
 * only stores its arguments. showVideo publishes the callback through the static
 * AyetSdk.mVideoCallback and VideoActivity.callbackPending, calls willBeShown, and passes
 * everything else as intent extras.
 */
package com.selnetia.publishersdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selnetia.publishersdk.interfaces.VideoCallback;

import unnamed.VideoAdType;

public class VideoAdInterstitial {
    private static final String TAG = "VideoAdInterstitial";
    private Context mContext;
    private String mVideoCacheId;
    private String mProvider;
    private VideoCallback mVideoCallback;
    private String mVideoType = VideoAdType.VIDEO_AD.name();
    private boolean mSkippable = false;
    // click id
    private String clickId = "";
    // Requested video orientation
    private int videoOrientation = 0;

    /**
     * No argument is checked; callback may be null, in which case showVideo skips willBeShown and
     * VideoActivity sees a null callback.
     */
    public VideoAdInterstitial(Context context, String videoCacheId, String provider, VideoAdType videoType, boolean skippable,
                               String clickIdString, int videoOrientation, VideoCallback callback){
        mContext = context;
        mVideoCacheId = videoCacheId;
        mProvider = provider;
        mVideoCallback = callback;
        // A null videoType throws NullPointerException here.
        mVideoType = videoType.name();
        mSkippable = skippable;
        clickId = clickIdString;
        this.videoOrientation = videoOrientation;
    }

    /**
     * Launches VideoActivity to play the video.
     */
    public void showVideo(){
        Log.d(TAG, "show()");

        Intent intent = new Intent(mContext, VideoActivity.class);
        // init callback status
        VideoActivity.callbackPending = true;

        // Set before the activity starts, because VideoActivity reads the callback and the pending
        // flag only through these statics.
        AyetSdk.mVideoCallback = mVideoCallback;
        if(mVideoCallback != null){
            mVideoCallback.willBeShown();
        }

        // Null ids and ids of length 0 or 1, such as "7", are sent as an empty string.
        if(mVideoCacheId != null && mVideoCacheId.length() > 1){
            intent.putExtra("video_cache_id", mVideoCacheId);
        }else{
            intent.putExtra("video_cache_id", "");
        }

        // A null provider is likewise sent as "".
        if(mProvider != null){
            intent.putExtra("video_provider", mProvider);
        }else{
            intent.putExtra("video_provider", "");
        }

        intent.putExtra("video_type", mVideoType);
        intent.putExtra("video_skippable", mSkippable);
        intent.putExtra("video_click_cache_id", clickId);
        intent.putExtra("video_orientation", videoOrientation);
        mContext.startActivity(intent);
    }
}
