/*
 * Immutable snapshot of a user's available, spent and pending balance, passed to
 * UserBalanceCallback. The constructor takes its arguments in the order available, spent, pending,
 * so swapping the last two would silently mix up spent and pending values.
 */
package com.selnetia.publishersdk.messages;

/**
 * The user's balance as handed to the embedding app's UserBalanceCallback.
 */
public class SdkUserBalance {
    private final int availableBalance;
    private final int spentBalance;
    private final int pendingBalance;

    public SdkUserBalance(int availableBalance, int spentBalance, int pendingBalance) {
        this.availableBalance = availableBalance;
        this.spentBalance = spentBalance;
        this.pendingBalance = pendingBalance;
    }

    public int getAvailableBalance() {
        return availableBalance;
    }

    public int getSpentBalance() {
        return spentBalance;
    }

    public int getPendingBalance() {
        return pendingBalance;
    }
}
