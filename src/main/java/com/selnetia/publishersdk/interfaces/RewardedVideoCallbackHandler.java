/*
 * VideoCallback events plus an aborted notification, with no ready step.
 */
package com.selnetia.publishersdk.interfaces;

public interface RewardedVideoCallbackHandler extends VideoCallback {
    void aborted();
}
