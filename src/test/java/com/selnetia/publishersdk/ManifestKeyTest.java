/*
 * Exercises the install-referrer broadcast and AyetSdk.init(Context), the form that takes the app
 * key from the application's meta-data. The broadcast must lead to an S2s/sdk_neo/install request
 * that carries the referrer extra but not the other extras. It must also store a URL-encoded
 * referrer string, which the later sdk_init sends as install_referrer. A second init with another
 * key then shows that the key from the first init stays in use.
 */
package com.selnetia.publishersdk;

import static com.selnetia.publishersdk.TestSupport.KEY;
import static com.selnetia.publishersdk.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adservice.AdServiceStub;

/** The app key from the embedding app's meta-data, set once per process, and the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class ManifestKeyTest {

    @Test
    public void referrerIsStoredAndSentAndTheManifestKeyIsKept() throws Exception {
        AdServiceStub stub = TestSupport.startStub();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Bundle metaData = new Bundle();
            metaData.putString("AYET_APP_KEY", KEY);
            // Robolectric's package manager keeps this PackageInfo, so setting metaData on it
            // makes the AYET_APP_KEY entry visible to the SDK as a manifest entry would.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                    .putExtra("referrer", "utm_source=news").putExtra("clicks", 3));
            waitUntil("install report", () -> !stub.requests("S2s/sdk_neo/install").isEmpty());
            AdServiceStub.Request install = stub.requests("S2s/sdk_neo/install").get(0);
            assertEquals("utm_source=news", install.param("referrer"));
            assertFalse(install.params.containsKey("clicks"));
            // The stored form is a query fragment: the value utm_source=news becomes
            // &referrer=utm_source%3Dnews, with its = encoded as %3D.
            assertEquals("&referrer=utm_source%3Dnews", PreferenceManager.getDefaultSharedPreferences(app).getString("ayet_install_receiver", ""));

            AyetSdk.init(app);
            // A refused init leaves -1, so >= 0 means this init stored the balance from the
            // service, which starts new users at startBalance, 0 by default.
            waitUntil("init stored the balance", () -> AyetSdk.getAvailableBalance(app) >= 0);
            assertTrue(AyetSdk.isInitialized());
            AdServiceStub.Request init = stub.requests("Offers/sdk_init").get(0);
            assertEquals(KEY, init.param("app_key"));
            assertEquals("&referrer=utm_source%3Dnews", init.param("install_referrer"));
            assertEquals(stub.rewardedAmount, AyetSdk.getRewardedVideoCurrencyAmount());

            TestSupport.BalanceRecorder balance = new TestSupport.BalanceRecorder();
            AyetSdk.init(app, "user-2", balance, "another-key");
            waitUntil("second init", () -> balance.initialized != null);
            // Every sdk_init, including the one for another-key, carried KEY, so the key set first
            // is kept for the process.
            assertTrue(stub.requests("Offers/sdk_init").stream().allMatch(r -> KEY.equals(r.param("app_key"))));
        } finally {
            stub.stop();
        }
    }
}
