package com.selnetia.publishersdk;

import static com.selnetia.publishersdk.TestSupport.KEY;
import static com.selnetia.publishersdk.TestSupport.idleFor;
import static com.selnetia.publishersdk.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

import adservice.AdServiceStub;
import unnamed.ApiClient;

/** The offerwall, an offer click, and the credit for the offer app installed after it. */
@RunWith(RobolectricTestRunner.class)
public class OfferwallConversionTest {
    private static final String GAME = "com.example.game";
    private AdServiceStub stub;
    private Application app;
    private SharedPreferences prefs;
    private final TestSupport.BalanceRecorder balance = new TestSupport.BalanceRecorder();

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.startStub();
        stub.addOffer("Example Game", 40, GAME);
        // Sent to the SDK as payload_pt in every init answer. The tests set 1 instead of the
        // default 15 and then expect reports within waits of a few seconds.
        stub.payloadPt = 1;
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // showOfferwall starts nothing before a successful init (see InitRefusedTest), so setUp
        // waits for userBalanceInitialized.
        AyetSdk.init(app, "user-1", balance, KEY);
        waitUntil("init", () -> balance.initialized != null);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** Opens the offerwall as an app does and returns the view that shows it. */
    private OfferwallView openOfferwall() throws InterruptedException {
        AyetSdk.showOfferwall(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Resolving the intent proves that OfferwallActivity is declared in the manifest; without
        // this check, Robolectric would build the activity anyway.
        assertNotNull("declared in the manifest", app.getPackageManager().resolveActivity(intent, 0));
        OfferwallActivity activity = Robolectric.buildActivity(OfferwallActivity.class, intent).setup().get();
        // The content frame's first child is the SDK's layout. The OfferwallView is added to it
        // later, so the wait polls until the layout holds exactly that one view.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        waitUntil("offerwall view", () -> content.getChildCount() == 1 && content.getChildAt(0) instanceof OfferwallView);
        return (OfferwallView) content.getChildAt(0);
    }

    /**
     * Registers a package with Robolectric's package manager, so the SDK sees it among the
     * installed apps. The tests use firstInstallTime to place an install inside or outside the
     * service's windows.
     */
    private void install(String packageName, long firstInstallTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = firstInstallTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void offerwallShowsTheServicePageWithoutProgressOnceLoaded() throws Exception {
        OfferwallView view = openOfferwall();
        String url = shadowOf(view).getLastLoadedUrl();
        // The URL is the offerwall_url that the stub answers to Offers/sdk_offerwall, with the app
        // key and external id encoded into it.
        assertEquals(stub.url() + "offerwall?app_key=" + KEY + "&external_id=user-1", url);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Robolectric's WebView loads nothing, so the test calls the client's callbacks itself:
        // the progress dialog shows on page start and hides on page finish.
        client.onPageStarted(view, url, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        client.onPageFinished(view, url);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offerwallThatFailsToLoadCloses() throws Exception {
        // Under this prefix the request path becomes unknown/Offers/sdk_offerwall, which the stub
        // answers with "unknown path", so fetching the offerwall URL fails. The next test's
        // startStub sets baseUrl again, so the change does not carry over.
        ApiClient.baseUrl = stub.url() + "unknown/";
        AyetSdk.showOfferwall(app);
        OfferwallActivity activity = Robolectric.buildActivity(OfferwallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitUntil("the failed load closes the offerwall", activity::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offerClickReservesAndOpensTheStoreWhileAPlainLinkDoesNeither() throws Exception {
        WebViewClient client = shadowOf(openOfferwall()).getWebViewClient();
        // A link back into the offerwall returns false, so the WebView loads it itself; it starts
        // no activity and stores no reservation.
        assertFalse(client.shouldOverrideUrlLoading(null, stub.url() + "offerwall?page=2"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs.contains("ayet_last_dl_reservation"));

        long before = System.currentTimeMillis();
        assertTrue(client.shouldOverrideUrlLoading(null, "market://details?id=" + GAME));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + GAME, store.getDataString());
        assertTrue(prefs.getLong("ayet_last_dl_reservation", 0) >= before);
        assertEquals(0, prefs.getLong("ayet_last_dl_reservation_count", -1));
    }

    @Test
    public void offerAppInstalledAfterTheClickIsCreditedOnce() throws Exception {
        // Clicking first creates the reservation; the install that follows, stamped with the
        // current time, falls inside it.
        shadowOf(openOfferwall()).getWebViewClient().shouldOverrideUrlLoading(null, "market://details?id=" + GAME);
        install(GAME, System.currentTimeMillis());

        waitUntil("conversion", () -> !stub.requests("Offers/sdk_conversion").isEmpty());
        // The identifier is dot-separated, with the URL-safe Base64 package name first. The limit
        // of -1 keeps an empty second field, where a plain split would drop it and make
        // identifier[1] throw.
        String[] identifier = stub.requests("Offers/sdk_conversion").get(0).param("identifier").split("\\.", -1);
        assertEquals(GAME, new String(Base64.getUrlDecoder().decode(identifier[0]), "UTF-8"));
        assertEquals("no Play services on the device: empty advertising id", "", identifier[1]);
        // The timer thread commits the block after it hands the request on, so the stub may see the request first.
        waitUntil("blocked", () -> prefs.getInt("ayet_blocked_" + GAME, 0) == 1);
        // The toast text is the message from the stub's sdk_conversion success answer.
        waitUntil("toast", () -> "You earned 40 coins for Example Game".equals(ShadowToast.getTextOfLatestToast()));
        // The reservation count rises from 0 to 1 once the install has been reported.
        assertEquals(1, prefs.getLong("ayet_last_dl_reservation_count", 0));

        // 40 is the offer payout added to a start balance of 0.
        waitUntil("credited balance", () -> !balance.changed.isEmpty());
        assertEquals(40, balance.changed.get(0).getAvailableBalance());
        assertEquals(40, AyetSdk.getAvailableBalance(app));
        // There is still only one report after all the waits above, because the ayet_blocked_
        // entry stops a second one.
        assertEquals(1, stub.requests("Offers/sdk_conversion").size());
    }

    @Test
    public void onlyAppsInstalledInsideTheWindowsOfAFreshReservationAreReported() throws Exception {
        // The app is installed while no reservation is stored, so nothing is reported during the
        // wait.
        install(GAME, System.currentTimeMillis());
        idleFor(2500);
        assertTrue("no reservation", stub.requests("Offers/sdk_conversion").isEmpty());

        // Plants a reservation older than payload_ct seconds: (payloadCt + 1) * 1000 ms back,
        // which is 1201 s with the default 1200. startPayloadTimer then runs the check with this
        // stale value in place.
        prefs.edit().putLong("ayet_last_dl_reservation", System.currentTimeMillis() - 1000L * (stub.payloadCt + 1)).commit();
        AyetSdk.startPayloadTimer();
        idleFor(2500);
        assertTrue("reservation past payload_ct", stub.requests("Offers/sdk_conversion").isEmpty());

        // This app's firstInstallTime lies payloadVt + 5 = 45 s in the past, outside payload_vt,
        // so after the fresh click below only GAME may be reported.
        install("com.example.old", System.currentTimeMillis() - 1000L * (stub.payloadVt + 5));
        shadowOf(openOfferwall()).getWebViewClient().shouldOverrideUrlLoading(null, "market://details?id=" + GAME);
        waitUntil("conversion", () -> !stub.requests("Offers/sdk_conversion").isEmpty());
        // The extra idling gives any report for com.example.old time to arrive before the count is
        // taken.
        idleFor(1500);
        assertEquals("only the app installed within payload_vt", 1, stub.requests("Offers/sdk_conversion").size());
        assertEquals(0, prefs.getInt("ayet_blocked_com.example.old", 0));
    }
}
