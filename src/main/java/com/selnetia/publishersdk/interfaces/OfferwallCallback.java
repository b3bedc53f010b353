/*
 * Receives OfferwallLoader's result: a success flag and the parsed answer, possibly null.
 */
package com.selnetia.publishersdk.interfaces;

import com.selnetia.publishersdk.messages.ResponseMessage;

public interface OfferwallCallback {
    void onResult(boolean success, ResponseMessage message);
}
