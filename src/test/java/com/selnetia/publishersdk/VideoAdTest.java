/*
 * Tests showVideoAd, called from a plain host Activity, against the AdServiceStub. A single
 * Recorder is passed as the handler, so its event list shows which callbacks the SDK made and in
 * what order. A fill answer makes the SDK start VideoActivity, which the test builds from that
 * intent and drives through its WebView: the loaded player URL, the progress dialog, the close
 * button and the SdkVideo JavaScript interface that the player page calls. Further tests cover the
 * async, rewarded, Wi-Fi-only, backfill, orientation and wrong-handler cases, each checked against
 * the requests the stub recorded.
 */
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

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import com.selnetia.publishersdk.interfaces.RewardedVideoAsyncCallbackHandler;
import com.selnetia.publishersdk.interfaces.RewardedVideoCallbackHandler;
import com.selnetia.publishersdk.interfaces.VideoAsyncCallbackHandler;
import com.selnetia.publishersdk.interfaces.VideoCallbackHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adservice.AdServiceStub;
import unnamed.CloseButton;

/** Video ads from showVideoAd, as an app's activity calls it, played in VideoActivity. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    private AdServiceStub stub;
    private Application app;
    private Activity host;
    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh Recorder and no
     * events carry over.
     */
    private final Recorder callback = new Recorder();
    private String playerPage;

    /** Records the calls of every handler kind; the kind the SDK checks for is the one it is asked as. */
    static class Recorder implements VideoCallbackHandler, VideoAsyncCallbackHandler, RewardedVideoCallbackHandler, RewardedVideoAsyncCallbackHandler {
        /**
         * Copy-on-write, because events may be added from other threads while the test reads the
         * list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Set by ready(), the async callback; volatile so that the test thread sees the value once
         * the wait returns.
         */
        volatile VideoAdInterstitial interstitial;

        public void willBeShown() {
            events.add("willBeShown");
        }

        public void finished() {
            events.add("finished");
        }

        public void nofill() {
            events.add("nofill");
        }

        public void aborted() {
            events.add("aborted");
        }

        public void ready(VideoAdInterstitial videoAd) {
            interstitial = videoAd;
            events.add("ready");
        }
    }

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.startStub();
        app = RuntimeEnvironment.getApplication();
        TestSupport.BalanceRecorder balance = new TestSupport.BalanceRecorder();
        AyetSdk.init(app, "user-1", balance, KEY);
        waitUntil("init", () -> balance.initialized != null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void show(int flags) throws InterruptedException {
        // Cleared so that each show is judged on its own events. Since show returns on the first
        // event, later events need checks of their own.
        callback.events.clear();
        AyetSdk.showVideoAd(host, flags, callback);
        waitUntil("an answer", () -> !callback.events.isEmpty());
    }

    /** Starts the VideoActivity that the SDK asked for, through the manifest. */
    private VideoActivity play() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("declared in the manifest", app.getPackageManager().resolveActivity(intent, 0));
        // Only create() runs here, so the player URL loaded by then can be read before the rest of
        // the lifecycle is driven.
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).create();
        playerPage = shadowOf(controller.get().webView).getLastLoadedUrl();
        return controller.start().postCreate(null).resume().visible().get();
    }

    /**
     * Searches the direct children of the activity's root layout; null means no close button is
     * shown, as for an unskippable video.
     */
    private static CloseButton closeButton(VideoActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof CloseButton) {
                return (CloseButton) root.getChildAt(i);
            }
        }
        return null;
    }

    private static AdWebView.PageInterface page(VideoActivity activity) {
        // The player page reaches the SDK through the object registered under the name SdkVideo,
        // which the page's script calls as SdkVideo.close() and SdkVideo.completed().
        return (AdWebView.PageInterface) shadowOf(activity.webView).getJavascriptInterface("SdkVideo");
    }

    @Test
    public void skippableVideoPlaysTheServicePageAndClosesOnce() throws Exception {
        show(AyetSdk.FLAG_SKIPPABLE);
        assertEquals(Collections.singletonList("willBeShown"), callback.events);
        VideoActivity activity = play();
        String page = playerPage;
        // The ids come from the stub's counter: the first video request after init takes it to 1,
        // giving click-1 and video-1.
        assertTrue(page, page.startsWith(stub.url() + "Offers/video_player?video_cache_id=video-1&video_type=VIDEO_AD&click_id=click-1&"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, page);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Closing a skippable video finishes the activity and reports finished after willBeShown.
        closeButton(activity).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("willBeShown", "finished"), callback.events);
    }

    @Test
    public void unskippableVideoClosesOnlyFromThePage() throws Exception {
        show(0);
        VideoActivity activity = play();
        // Without FLAG_SKIPPABLE there is no close button and back is ignored; only the page's
        // close() ends the video.
        assertNull(closeButton(activity));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        page(activity).close();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("willBeShown", "finished"), callback.events);
    }

    @Test
    public void asyncVideoShowsOnlyWhenAsked() throws Exception {
        show(AyetSdk.FLAG_ASYNC);
        // With FLAG_ASYNC the handler gets ready with an interstitial, and no activity starts
        // until showVideo is called on it.
        assertEquals(Collections.singletonList("ready"), callback.events);
        assertNull(shadowOf(app).getNextStartedActivity());
        callback.interstitial.showVideo();
        assertEquals(Arrays.asList("ready", "willBeShown"), callback.events);
        // The async path gives the started activity the video_type VIDEO_AD_ASYNC, not the
        // VIDEO_AD seen in the player URL of the plain path.
        assertEquals("VIDEO_AD_ASYNC", play().getIntent().getStringExtra("video_type"));
    }

    @Test
    public void rewardedVideoClosedEarlyIsAbortedButNotOnceCompleted() throws Exception {
        show(AyetSdk.FLAG_REWARDED);
        // Closing a rewarded video before the page calls completed() reports aborted before
        // finished.
        closeButton(play()).performClick();
        assertEquals(Arrays.asList("willBeShown", "aborted", "finished"), callback.events);

        show(AyetSdk.FLAG_REWARDED | AyetSdk.FLAG_ASYNC);
        callback.interstitial.showVideo();
        VideoActivity activity = play();
        // completed() is the page's signal that playback ended; after it, closing reports no
        // aborted.
        page(activity).completed();
        closeButton(activity).performClick();
        assertEquals(Arrays.asList("ready", "willBeShown", "finished"), callback.events);
        // The second video request, the rewarded async one, sent rewarded=true; the stub keeps
        // this per click to decide whether Offers/video_reward pays.
        assertEquals("true", stub.requests("Offers/get_video_ad").get(1).param("rewarded"));
    }

    @Test
    public void noFillFromTheServiceAndOffWifi() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On a mobile connection, FLAG_WIFI_ONLY makes the SDK report nofill without sending any
        // request to the service.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        show(AyetSdk.FLAG_SKIPPABLE | AyetSdk.FLAG_WIFI_ONLY);
        assertEquals(Collections.singletonList("nofill"), callback.events);
        assertTrue(stub.requests("Offers/get_video_ad").isEmpty());

        // On Wi-Fi the request is sent with only_wifi=true, the stub's nofill mode answers it, and
        // no activity starts.
        stub.videoMode = "nofill";
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        show(AyetSdk.FLAG_SKIPPABLE | AyetSdk.FLAG_WIFI_ONLY);
        assertEquals(Collections.singletonList("nofill"), callback.events);
        assertEquals("true", stub.requests("Offers/get_video_ad").get(0).param("only_wifi"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // With a null handler the request still goes out, making two video requests in all; the
        // stub still answers nofill, and nothing is started.
        AyetSdk.showVideoAd(host, AyetSdk.FLAG_SKIPPABLE, null);
        waitUntil("the request without a callback", () -> stub.requests("Offers/get_video_ad").size() == 2);
        idleFor(300);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backfillShowsTheVastVideoOnce() throws Exception {
        // In backfill mode, the first answer lists the providers full and empty with their VAST
        // URLs. The SDK fetches each URL and sends the results back in a second get_video_ad
        // request.
        stub.videoMode = "backfill";
        show(AyetSdk.FLAG_SKIPPABLE);
        assertEquals(1, stub.requests("vast/full").size());
        assertEquals(1, stub.requests("vast/empty").size());
        AdServiceStub.Request check = stub.requests("Offers/get_video_ad").get(1);
        // The second request names its check video_last_provider_response_check and carries the
        // fetched tags; the stub fills from the first provider whose content is not empty, here
        // full.
        assertEquals("video_last_provider_response_check", check.param("provider_responses_check"));
        assertTrue(check.param("vast_content_array").contains("\"provider\":\"full\""));
        // vast-2 because the counter went to 1 for the first request's click-1 and to 2 for this
        // fill.
        assertEquals("vast-2", play().getIntent().getStringExtra("video_cache_id"));
        // Idling 5.5 s lets any later timed check run; it adds no event and starts no second
        // activity.
        idleFor(5500);
        assertEquals(Collections.singletonList("willBeShown"), callback.events);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The first check fills from "full" before "slow" answers; the later countdown stays silent.
        stub.backfillProviders = Arrays.asList("full", "slow");
        show(AyetSdk.FLAG_SKIPPABLE);
        // Index 3 is the fourth video request: two from the first show, then this show's opening
        // request, then this first check, which fills from full while slow is still pending.
        assertEquals("video_first_check", stub.requests("Offers/get_video_ad").get(3).param("provider_responses_check"));
        play();
        waitUntil("the slow provider", () -> stub.requests("Offers/get_video_ad").size() == 5);
        idleFor(300);
        assertEquals(Collections.singletonList("willBeShown"), callback.events);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backfillWithOnlyEmptyProvidersIsOneNoFill() throws Exception {
        stub.videoMode = "backfill";
        // With only an empty provider no tag has content, so the stub's check answers nofill and
        // the handler hears a single nofill after all the waits.
        stub.backfillProviders = Collections.singletonList("empty");
        show(AyetSdk.FLAG_SKIPPABLE);
        idleFor(5500);
        assertEquals(Collections.singletonList("nofill"), callback.events);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void orientationFlagWinsOverTheServicePreference() throws Exception {
        stub.preferredOrientation = "portrait";
        show(AyetSdk.FLAG_SKIPPABLE | AyetSdk.FLAG_ORIENTATION_LANDSCAPE);
        // FLAG_ORIENTATION_LANDSCAPE overrides the service's portrait preference; without the
        // flag, the preference applies.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play().getRequestedOrientation());

        show(AyetSdk.FLAG_SKIPPABLE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, play().getRequestedOrientation());

        stub.preferredOrientation = "square";
        show(AyetSdk.FLAG_SKIPPABLE);
        // An orientation other than portrait or landscape puts 0 into the intent's
        // video_orientation; the -1 here is only the default for a missing extra.
        assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("video_orientation", -1));
    }

    @Test
    public void wrongCallbackKindsAreRefused() throws Exception {
        VideoCallbackHandler plain = new VideoCallbackHandler() {
            public void willBeShown() {
                callback.events.add("willBeShown");
            }

            public void finished() {
            }

            public void nofill() {
                callback.events.add("nofill");
            }
        };
        // FLAG_REWARDED with a plain handler, and FLAG_ASYNC with a plain or null handler, are
        // refused without a request; only the FLAG_DEFAULT call reaches the service.
        AyetSdk.showVideoAd(host, AyetSdk.FLAG_REWARDED, plain);
        AyetSdk.showVideoAd(host, AyetSdk.FLAG_ASYNC, plain);
        AyetSdk.showVideoAd(host, AyetSdk.FLAG_ASYNC, null);
        AyetSdk.showVideoAd(host, AyetSdk.FLAG_DEFAULT, plain);
        waitUntil("the default-flag video", () -> !callback.events.isEmpty());
        idleFor(300);
        assertEquals(Collections.singletonList("willBeShown"), callback.events);
        assertEquals(1, stub.requests("Offers/get_video_ad").size());
        // FLAG_DEFAULT sets no skippable flag, so the request carries skippable=false.
        assertEquals("false", stub.requests("Offers/get_video_ad").get(0).param("skippable"));
    }
}
