/*
 * Embedding app's balance listener: first balance after init, later changes, or init failure.
 */
package com.selnetia.publishersdk.interfaces;

import com.selnetia.publishersdk.messages.SdkUserBalance;

public interface UserBalanceCallback {
    void userBalanceInitialized(SdkUserBalance balance);

    void userBalanceChanged(SdkUserBalance balance);

    void initializationFailed();
}
