/*
 * Common video lifecycle events: about to be shown, finished, and nofill.
 */
package com.selnetia.publishersdk.interfaces;

public interface VideoCallback {
    void willBeShown();

    void finished();

    void nofill();
}
