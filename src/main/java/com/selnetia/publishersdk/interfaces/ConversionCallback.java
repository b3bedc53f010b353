/*
 * Receives ConversionTask's outcome: success for status "success", plus the service's message.
 */
package com.selnetia.publishersdk.interfaces;

public interface ConversionCallback {
    void onResult(boolean success, String message);
}
