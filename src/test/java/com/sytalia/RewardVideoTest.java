/*
 * Drives the reward video and interstitial APIs against the test server: load, check readiness and
 * the request URL, show, then act as the ad's page by calling its JavaScript bridge methods
 * through reflection. Events records each callback as a short string so a whole sequence compares
 * as one list, and openAd builds the activity that show() started and finds the bridge on its
 * WebView. Further tests cover auto-load after playback starts, load and show failures, and a
 * preview payload that becomes ready without an ad request.
 */
package com.sytalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdResponseParser;
import com.sytalia.listener.AtmosplayAdListener;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.presenter.AtmosplayAdActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reward video and interstitial: load, ready, show, auto-load, load from a JSON payload.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest extends StubServerTest {

    /**
     * One instance serves as both the load and the show listener; failure codes are kept in the
     * strings so a test can wait for one specific StatusCode.
     */
    static class Events implements AtmosplayAdLoadListener, AtmosplayAdListener {
        final List<String> events = new ArrayList<>();

        public void onLoadFinished() { events.add("loaded"); }
        public void onLoadFailed(int code, String message) { events.add("loadFailed " + code); }
        public void onVideoStart() { events.add("start"); }
        public void onVideoFinished() { events.add("finished"); }
        public void onUserEarnedReward() { events.add("reward"); }
        public void onLandingPageInstallBtnClicked() { events.add("install"); }
        public void onAdClosed() { events.add("closed"); }
        public void onAdsError(int code, String message) { events.add("error " + code); }

        /**
         * Builds a condition for waitFor that turns true once the event has been recorded at least
         * once, e.g. has("loaded") after onLoadFinished.
         */
        Callable<Boolean> has(final String event) {
            return new Callable<Boolean>() {
                public Boolean call() { return events.contains(event); }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the activity that show() started; returns its page's bridge. */
    private Object openAd(AtmosplayAdActivity[] activity) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test reads them.
        activity[0] = Robolectric.buildActivity(AtmosplayAdActivity.class, intent).setup().get();
        WebView webView = (WebView) content(activity[0]).getChildAt(0);
        return shadowOf(webView).getJavascriptInterface("atmosplay");
    }

    private static ViewGroup content(AtmosplayAdActivity activity) {
        // The ad's root view is the first child of the activity's content frame.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Invokes a no-argument bridge method by name, as the page's script would, then idles the main
     * looper so work it posts runs before the next assertion.
     */
    private static void call(Object bridge, String method) throws Exception {
        bridge.getClass().getMethod(method).invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rewardVideoLoadsShowsRewardsAndCloses() throws Exception {
        AtmosplayRewardVideo rewardVideo = AtmosplayRewardVideo.init(app, "app");
        // With auto-load off the only ad request is the user's, so isReady reflects this one ad.
        rewardVideo.setAutoLoadAd(false);
        rewardVideo.setChannelId("ch1");
        Events events = new Events();
        rewardVideo.loadAd("reward_unit", events);
        waitFor(events.has("loaded"));
        assertTrue(rewardVideo.isReady("reward_unit"));
        // The message argument prints the actual request when the prefix doesn't match.
        assertTrue(adRequest("reward_unit"), adRequest("reward_unit")
                .startsWith("/v1/ad?app_id=app&ad_unit_id=reward_unit&ad_type=4&trigger=user&channel_id=ch1&"));

        rewardVideo.show("reward_unit", events);
        AtmosplayAdActivity[] activity = new AtmosplayAdActivity[1];
        Object bridge = openAd(activity);
        // Showing takes the loaded ad, so the unit is no longer ready while it plays.
        assertFalse(rewardVideo.isReady("reward_unit"));
        call(bridge, "videoDidStartPlaying");
        call(bridge, "videoDidEndPlaying");
        // The close control is the root's second child, visible once the video has ended.
        View closeButton = content(activity[0]).getChildAt(1);
        assertEquals(View.VISIBLE, closeButton.getVisibility());
        assertNotNull("the close image of the SDK's assets", ((ImageView) ((ViewGroup) closeButton).getChildAt(0)).getDrawable());

        // Selecting install fires the install callback and starts a market intent for the ad's
        // package.
        call(bridge, "onInstallSelected");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", market.getDataString());

        // Lets a second of posted work run before the click; the clicked view is the third child
        // of the close container.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((ViewGroup) closeButton).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity[0].isFinishing());
        assertEquals("[loaded, start, finished, reward, install, closed]", events.events.toString());
        assertFalse(rewardVideo.isReady("reward_unit"));
        // Two seconds of clock and a real pause give any follow-up load time to go out; the last
        // request still says trigger=user, so no sdk-triggered request was made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(300);
        assertTrue(adRequest("reward_unit").contains("&trigger=user&"));
        // Trackers are sent in the background, so the test polls until all seven types arrive;
        // containsAll ignores their order and any repeats.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return trackings("reward_unit").containsAll(java.util.Arrays.asList(
                        "present_sdk", "landing_present", "video_start", "video_end", "video_click", "cta_click", "landing_dismiss"));
            }
        });
    }

    @Test
    public void interstitialLoadsAndReportsAFailedVideo() throws Exception {
        AtmosplayInterstitial interstitial = AtmosplayInterstitial.init(app, "app");
        // Interstitial requests go out with ad_type=1, checked below.
        interstitial.setAutoLoadAd(false);
        Events events = new Events();
        interstitial.loadAd("interstitial_unit", events);
        waitFor(events.has("loaded"));
        assertTrue(interstitial.isReady("interstitial_unit"));
        assertTrue(adRequest("interstitial_unit").contains("&ad_type=1&"));

        interstitial.show("interstitial_unit", events);
        AtmosplayAdActivity[] activity = new AtmosplayAdActivity[1];
        Object bridge = openAd(activity);
        call(bridge, "videoDidStartPlaying");
        // A failed video reaches onAdsError with the failure code and then closes the ad,
        // finishing the activity without any close click.
        call(bridge, "videoDidFailPlaying");
        assertEquals("[loaded, start, error " + StatusCode.VIDEO_DID_FAILE_PLAYING_ERROR.code + ", closed]",
                events.events.toString());
        assertTrue(activity[0].isFinishing());
        assertFalse(interstitial.isReady("interstitial_unit"));
    }

    @Test
    public void autoLoadRequestsANewAdAfterTheVideoStarts() throws Exception {
        AtmosplayRewardVideo rewardVideo = AtmosplayRewardVideo.init(app, "app");
        rewardVideo.setAutoLoadAd(true);
        // With audio and autoplay off, the page requires a user gesture for media, and once loaded
        // it is sent pauseVideoAudio, as the next assertions check.
        SytaLia.getInstance().setAudioEnabled(false);
        SytaLia.getInstance().setVideoAutoPlay(false);
        Events events = new Events();
        rewardVideo.loadAd("reward_unit", events);
        waitFor(events.has("loaded"));
        rewardVideo.show("reward_unit", events);
        AtmosplayAdActivity[] activity = new AtmosplayAdActivity[1];
        Object bridge = openAd(activity);
        WebView page = (WebView) content(activity[0]).getChildAt(0);
        assertTrue(page.getSettings().getMediaPlaybackRequiresUserGesture());
        // Robolectric doesn't load the page, so the test calls onPageFinished itself with the last
        // loaded URL.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals("javascript:pauseVideoAudio()", shadowOf(page).getLastLoadedUrl());
        call(bridge, "videoDidStartPlaying");
        // Right after the video starts the newest request is still the user's one; the auto-load
        // request comes later.
        assertTrue(adRequest("reward_unit").contains("&trigger=user&"));

        // Moves the clock two seconds, then polls for a request marked trigger=sdk, the one
        // auto-load sends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adRequest("reward_unit").contains("&trigger=sdk&");
            }
        });
        rewardVideo.setAutoLoadAd(false);
    }

    @Test
    public void failuresReachTheListeners() throws Exception {
        AtmosplayRewardVideo rewardVideo = AtmosplayRewardVideo.init(app, "app");
        Events noAd = new Events();
        // A unit the server has no ad for fails with PRELOAD_NO_AD.
        rewardVideo.loadAd("unit_without_ad", noAd);
        waitFor(noAd.has("loadFailed " + StatusCode.PRELOAD_NO_AD.code));

        Events emptyUnit = new Events();
        // An empty unit id fails with REQUEST_ERROR instead.
        rewardVideo.loadAd("", emptyUnit);
        waitFor(emptyUnit.has("loadFailed " + StatusCode.REQUEST_ERROR.code));

        Events notLoaded = new Events();
        // Showing a unit never loaded fails through onAdsError with PRESENT_ERROR_NOT_PRELOADED,
        // starts no activity and fires exactly one callback.
        rewardVideo.show("never_loaded_unit", notLoaded);
        waitFor(notLoaded.has("error " + StatusCode.PRESENT_ERROR_NOT_PRELOADED.code));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, notLoaded.events.size());
    }

    @Test
    public void previewPayloadLoadsWithoutARequest() throws Exception {
        AtmosplayRewardVideo rewardVideo = AtmosplayRewardVideo.init(app, "app");
        // The payload itself carries the page and target URLs, which is how previewerSytaLia makes
        // the ad ready without contacting the server.
        JSONObject payload = new JSONObject()
                .put("response_target", "preview")
                .put("video_page_url", server.baseUrl() + "/www/playable.html")
                .put("target_url", "https://play.example/details?id=com.example.preview");
        Events events = new Events();
        rewardVideo.previewerSytaLia(payload, events);
        waitFor(events.has("loaded"));
        assertEquals("[loaded]", events.events.toString());
        // Adding source 1 to the same payload makes the parser report video as disabled.
        assertFalse(new AdResponseParser(payload.put("source", 1)).parse().isVideoAdEnabled());
    }
}
