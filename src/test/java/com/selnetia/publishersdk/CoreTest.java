/*
 * Tests the AyetSdk core under Robolectric against a fresh AdServiceStub for each test, with a
 * starting balance of 100. The init helper blocks until the SDK reports its first balance. After
 * that, each test drives one area and checks both what the SDK stores and which requests reached
 * the stub: the init-time reports, the refresh loop, balance deduction and event tracking.
 */
package com.selnetia.publishersdk;

import static com.selnetia.publishersdk.TestSupport.KEY;
import static com.selnetia.publishersdk.TestSupport.idleFor;
import static com.selnetia.publishersdk.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selnetia.publishersdk.interfaces.DeductUserBalanceCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import adservice.AdServiceStub;

/** The SDK core with the app key passed to init. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private AdServiceStub stub;
    private Application app;
    /**
     * Collects the balance passed to userBalanceInitialized and each balance passed to
     * userBalanceChanged.
     */
    private final TestSupport.BalanceRecorder balance = new TestSupport.BalanceRecorder();

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.startStub();
        // Every balance assertion below starts from this value of 100.
        stub.startBalance = 100;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Every test except setup must call this first; it uses the same KEY the stub expects.
     */
    private void init() throws InterruptedException {
        AyetSdk.init(app, "user-1", balance, KEY);
        waitUntil("userBalanceInitialized", () -> balance.initialized != null);
    }

    @Test
    public void initReportsAndStoresTheBalanceAndSendsItsReports() throws Exception {
        // These stub settings go into the init answer, to check that the SDK stores payload
        // values, the rewarded amount and the retention flag.
        stub.payloadAl = 1;
        stub.payloadPt = 7;
        stub.checkRetention = true;
        stub.rewardedAmount = 25;
        init();

        assertEquals(100, balance.initialized.getAvailableBalance());
        assertEquals(100, AyetSdk.getAvailableBalance(app));
        assertEquals(0, AyetSdk.getPendingBalance(app));
        assertEquals(0, AyetSdk.getSpentBalance(app));
        assertTrue(AyetSdk.isInitialized());
        assertEquals(25, AyetSdk.getRewardedVideoCurrencyAmount());
        AdServiceStub.Request initRequest = stub.requests("Offers/sdk_init").get(0);
        assertEquals(KEY, initRequest.param("app_key"));
        assertEquals("user-1", initRequest.param("external_id"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(7, prefs.getInt("ayet_payload_pt", -1));
        // Without a value set in this test, the SDK stores whatever payload_ct the stub sends by
        // default.
        assertEquals(stub.payloadCt, prefs.getInt("ayet_payload_ct", -1));

        // These three reports are sent asynchronously after init, so the test waits for them
        // instead of asserting at once.
        waitUntil("tracking init, app list and retention", () -> !stub.requests("S2s/sdk_neo/init").isEmpty()
                && !stub.requests("Offers/sdk_send_al").isEmpty() && !stub.requests("S2s/sdk_neo/retention").isEmpty());
        List<String> packages = stub.requests("Offers/sdk_send_al").get(0).params.get("ipkg[]");
        assertTrue(packages.contains(app.getPackageName()));
        // The first start was recorded moments earlier, so the whole-day count is 0.
        assertEquals("0", stub.requests("S2s/sdk_neo/retention").get(0).param("days"));
    }

    @Test
    public void refreshLoopReportsOnlyChangedBalances() throws Exception {
        stub.payloadRt = 1;
        init();
        waitUntil("two refreshes", () -> stub.requests("Offers/sdk_neo_refresh").size() >= 2);
        // At least two refreshes with the same balance must not produce a userBalanceChanged call.
        assertTrue("an unchanged balance is no change", balance.changed.isEmpty());

        // The service-side credit of 50 raises the balance from 100 to 150; the next refresh
        // should see it and report it.
        stub.credit(KEY, "user-1", 50);
        waitUntil("userBalanceChanged", () -> !balance.changed.isEmpty());
        assertEquals(150, balance.changed.get(0).getAvailableBalance());
        assertEquals(150, AyetSdk.getAvailableBalance(app));
    }

    @Test
    public void deductKeepsTheLowerBalanceAndRefusesAnUncoveredAmount() throws Exception {
        init();
        final int[] results = new int[2];
        DeductUserBalanceCallback callback = new DeductUserBalanceCallback() {
            @Override
            public void success() {
                results[0]++;
            }

            @Override
            public void failed() {
                results[1]++;
            }
        };
        // The refresh count is taken before deducting so that a refresh triggered by the deduction
        // can be detected.
        int refreshes = stub.requests("Offers/sdk_neo_refresh").size();
        AyetSdk.deductUserBalance(app, 30, callback);
        waitUntil("deduct success", () -> results[0] == 1);
        waitUntil("refresh after deduct", () -> stub.requests("Offers/sdk_neo_refresh").size() > refreshes);
        // Lets that refresh's answer be processed before the stored balance is checked.
        idleFor(300);
        // 100 - 30 leaves 70 available and 30 spent.
        assertEquals(70, AyetSdk.getAvailableBalance(app));
        assertEquals(30, AyetSdk.getSpentBalance(app));

        // 1000 is more than the 70 available, so the service refuses and the stored balance stays
        // at 70.
        AyetSdk.deductUserBalance(app, 1000, callback);
        waitUntil("deduct failed", () -> results[1] == 1);
        assertEquals(70, AyetSdk.getAvailableBalance(app));

        // With a null callback the deduction still applies and is stored: 70 - 20 = 50.
        AyetSdk.deductUserBalance(app, 20, null);
        waitUntil("deduct without callback stored", () -> AyetSdk.getAvailableBalance(app) == 50);
    }

    @Test
    public void trackEventSendsNameAndQuantity() throws Exception {
        init();
        AyetSdk.trackEvent(app, "level_up");
        AyetSdk.trackEvent(app, "purchase", 3);
        waitUntil("two events", () -> stub.requests("S2s/sdk_neo/event").size() == 2);
        List<AdServiceStub.Request> events = stub.requests("S2s/sdk_neo/event");
        assertEquals("level_up", events.get(0).param("event_name"));
        // trackEvent without a quantity sends no event_quantity parameter at all, not a default
        // value.
        assertFalse(events.get(0).params.containsKey("event_quantity"));
        assertEquals("purchase", events.get(1).param("event_name"));
        assertEquals("3", events.get(1).param("event_quantity"));
    }
}
