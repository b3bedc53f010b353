/*
 * Subtype of VideoCallback that adds no methods of its own.
 */
package com.selnetia.publishersdk.interfaces;

public interface VideoCallbackHandler extends VideoCallback {
}
