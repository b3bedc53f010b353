/*
 * Tells the embedding app whether an AyetSdk.deductUserBalance request succeeded or failed.
 */
package com.selnetia.publishersdk.interfaces;

public interface DeductUserBalanceCallback {
    void success();

    void failed();
}
