/*
 * VideoCallback events plus ready, which hands over the loaded VideoAdInterstitial.
 */
package com.selnetia.publishersdk.interfaces;

import com.selnetia.publishersdk.VideoAdInterstitial;

public interface VideoAsyncCallbackHandler extends VideoCallback {
    void ready(VideoAdInterstitial videoAd);
}
