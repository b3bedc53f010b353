/*
 * Receives DeductBalanceTask's outcome: a success flag and the parsed user data, or null.
 */
package com.selnetia.publishersdk.interfaces;

import com.selnetia.publishersdk.messages.SdkUserData;

public interface BalanceDeductCallback {
    void onResult(boolean success, SdkUserData updatedUserData);
}
