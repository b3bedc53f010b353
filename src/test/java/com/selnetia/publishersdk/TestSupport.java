/*
 * Shared helpers for the Robolectric tests. startStub launches an AdServiceStub for KEY on a free
 * port and points ApiClient at it. waitUntil and idleFor pump the main looper while real threads,
 * such as the HTTP server's, make progress. BalanceRecorder holds the UserBalanceCallback results
 * in volatile fields and a copy-on-write list, because the callbacks may run on a thread other
 * than the test's.
 */
package com.selnetia.publishersdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selnetia.publishersdk.interfaces.UserBalanceCallback;
import com.selnetia.publishersdk.messages.SdkUserBalance;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import adservice.AdServiceStub;
import unnamed.ApiClient;

/** Starts the ad-service stand-in for a test and waits for the SDK's background work. */
final class TestSupport {
    static final String KEY = "test-app-key";

    static AdServiceStub startStub() throws Exception {
        AdServiceStub stub = new AdServiceStub(KEY).start();
        // ApiClient.baseUrl is static, so each test's stub replaces the previous test's address.
        ApiClient.baseUrl = stub.url();
        return stub;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs any work posted to the main looper, such as SDK callbacks, before
            // the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // The sleep lets background threads run. The deadline is only checked after the
            // condition has been tested once more, so a late success still passes.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time. */
    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs the work posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static class BalanceRecorder implements UserBalanceCallback {
        volatile SdkUserBalance initialized;
        volatile boolean failed;
        final List<SdkUserBalance> changed = new CopyOnWriteArrayList<>();

        @Override
        public void userBalanceInitialized(SdkUserBalance balance) {
            initialized = balance;
        }

        @Override
        public void userBalanceChanged(SdkUserBalance balance) {
            changed.add(balance);
        }

        @Override
        public void initializationFailed() {
            failed = true;
        }
    }
}
