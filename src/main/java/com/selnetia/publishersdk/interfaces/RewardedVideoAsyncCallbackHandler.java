/*
 * VideoCallback events plus ready, which hands over a loaded ad, and aborted.
 */
package com.selnetia.publishersdk.interfaces;

import com.selnetia.publishersdk.VideoAdInterstitial;

public interface RewardedVideoAsyncCallbackHandler extends VideoCallback {
    void ready(VideoAdInterstitial videoAd);

    void aborted();
}
