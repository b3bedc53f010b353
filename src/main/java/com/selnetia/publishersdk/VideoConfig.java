/*
 * Immutable holder for the device description and the screen width and height, in pixels, that
 * AdWebView puts into the player page's query string.
 */
package com.selnetia.publishersdk;

/**
 * What the player page is told about the device.
 */
public class VideoConfig {
    private final String deviceInfo;
    private final int screenWidth;
    private final int screenHeight;

    public VideoConfig(String deviceInfo, int screenWidth, int screenHeight) {
        this.deviceInfo = deviceInfo;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
