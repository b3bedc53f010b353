/*
 * Checks in one Robolectric test that AyetSdk refuses to work before init and after an init whose
 * app key the AdServiceStub does not know. In both phases showOfferwall starts no activity and
 * showVideoAd reports nofill on the given handler; after the refused init the balance also reads
 * -1. The stub is started first so that ApiClient points at it, and it is stopped in finally so
 * its port is freed even when an assertion fails.
 */
package com.selnetia.publishersdk;

import static com.selnetia.publishersdk.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.selnetia.publishersdk.interfaces.VideoCallbackHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adservice.AdServiceStub;

/** Before init, and after an init the service refuses, nothing opens and videos do not fill. */
@RunWith(RobolectricTestRunner.class)
public class InitRefusedTest {

    @Test
    public void nothingOpensBeforeInitNorAfterARefusedKey() throws Exception {
        AdServiceStub stub = TestSupport.startStub();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // A one-element array, because the anonymous handler can only capture effectively
            // final locals; it counts nofill calls across both phases.
            final int[] nofills = new int[1];
            VideoCallbackHandler video = new VideoCallbackHandler() {
                public void willBeShown() {
                }

                public void finished() {
                }

                public void nofill() {
                    nofills[0]++;
                }
            };

            AyetSdk.showOfferwall(app);
            assertNull(shadowOf(app).getNextStartedActivity());
            AyetSdk.showVideoAd(app, AyetSdk.FLAG_SKIPPABLE, video);
            // The count is checked right after the call, with no looper idling, so the test
            // expects the nofill without any wait.
            assertEquals(1, nofills[0]);

            TestSupport.BalanceRecorder balance = new TestSupport.BalanceRecorder();
            // The stub was built with TestSupport.KEY only, so "unknown-key" gets its "unknown app
            // key" failure and the recorder's failed flag is set.
            AyetSdk.init(app, "user-1", balance, "unknown-key");
            waitUntil("initializationFailed", () -> balance.failed);
            assertFalse(AyetSdk.isInitialized());
            assertEquals(-1, AyetSdk.getAvailableBalance(app));
            AyetSdk.showOfferwall(app);
            assertNull(shadowOf(app).getNextStartedActivity());
            AyetSdk.showVideoAd(app, AyetSdk.FLAG_SKIPPABLE, video);
            assertEquals(2, nofills[0]);
            // No video request reached the service in either phase, so both refusals happen before
            // any network call.
            assertEquals(0, stub.requests("Offers/get_video_ad").size());
        } finally {
            stub.stop();
        }
    }
}
