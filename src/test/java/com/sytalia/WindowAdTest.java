/*
 * Exercises AtmosplayWindowAd, an ad that requests itself when constructed and is placed into the
 * activity's content view at a given point and width. The test acts as the ad's page: it calls
 * onPageFinished on the ad's WebView and its JavaScript bridge methods, reads the private
 * windowAdView field by reflection, and checks listener events, layout, started intents and the
 * tracking requests the test server received. Other tests cover the retry after no ad, AdCache's
 * set of pending ads, and destroy cancelling a request in flight and a scheduled retry.
 */
package com.sytalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdCache;
import com.sytalia.entity.AdSlot;
import com.sytalia.entity.AdType;
import com.sytalia.listener.WindowAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WindowAdTest extends StubServerTest {

    static class Events implements WindowAdListener {
        final List<String> events = new ArrayList<>();

        public void onWindowAdPrepared() { events.add("prepared"); }
        public void onWindowAdPreparedFailed(int code, String message) { events.add("failed " + code); }
        public void onWindowAdStart() { events.add("start"); }
        public void onWindowAdFinished() { events.add("finished"); }
        public void onWindowAdClose() { events.add("close"); }
        public void onWindowAdClicked() { events.add("clicked"); }
    }

    /**
     * Condition for waitFor that turns true once the list holds at least the given number of
     * entries.
     */
    private static Callable<Boolean> size(final List<?> list, final int size) {
        return new Callable<Boolean>() {
            public Boolean call() { return list.size() >= size; }
        };
    }

    /** Requests that hold both parts (a tracker's type and one of its parameters) */
    private static Callable<Boolean> received(final String part, final String other, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() { return count(part, other) >= count; }
        };
    }

    /**
     * Counts every server request containing both substrings; an empty other matches any request,
     * so count(x, "") counts requests containing x.
     */
    private static int count(String part, String other) {
        int count = 0;
        for (String request : server.requests()) {
            if (request.contains(part) && request.contains(other)) {
                count++;
            }
        }
        return count;
    }

    /** Runs the main looper a short while, for what must not happen. */
    private static void quiet() throws Exception {
        // About 300 ms of real time in fifteen 20 ms rounds, idling the looper each round, so a
        // reply arriving in that time would be handled and an unwanted request would show up.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The ad's current view: an app never sees it before show, but the test plays its page's part. */
    private static View view(AtmosplayWindowAd windowAd) throws Exception {
        // The field is replaced when a refresh brings a new ad, so callers read it again rather
        // than keep the old view.
        Field field = AtmosplayWindowAd.class.getDeclaredField("windowAdView");
        field.setAccessible(true);
        return (View) field.get(windowAd);
    }

    private static WebView page(View view) {
        return (WebView) ((ViewGroup) view).getChildAt(0);
    }

    private static void call(WebView page, String method) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("atmosplay");
        bridge.getClass().getMethod(method).invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preparesShowsPlaysClicksHidesRefreshesAndDestroys() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric leaves the window invisible to views: play the window manager's part
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Constructing the ad starts its request; there is no separate load call.
        AtmosplayWindowAd windowAd = new AtmosplayWindowAd(activity, "app", "window_unit");
        Events events = new Events();
        windowAd.setWindowAdListener(events);
        // The wait ends once the ad's material download has been reported with download_state=1.
        waitFor(received("tracking_type=material_download_end&unit=window_unit", "download_state=1", 1));
        assertTrue(adRequest("window_unit").contains("ad_type=6&trigger=user"));
        View view = view(windowAd);
        WebView page = page(view);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && new File(url.substring(7)).isFile());
        // The ad is ready only after its page finishes, and it has not been shown yet.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertTrue(windowAd.isReady());
        assertFalse(windowAd.hasShown());

        // For width 320 the ad gets height 180, a 16:9 box, with the point as its left and top
        // margins.
        windowAd.setPointAndWidth(10, 20, 320);
        windowAd.show(activity);
        assertEquals("javascript:startAd()", shadowOf(page).getLastLoadedUrl());
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertSame(content, view.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals("10 20 320 180", params.leftMargin + " " + params.topMargin + " " + params.width + " " + params.height);
        // hasShown turns true only after the clock moves past show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(windowAd.hasShown());

        call(page, "videoDidEndPlaying");
        // After the video ends, an ACTION_UP at (5, 5) on the view counts as a click and opens the
        // ad's store page in the Play Store app.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game com.android.vending", market.getDataString() + " " + market.getPackage());
        // A playback failure is reported through onWindowAdPreparedFailed with the failure code.
        call(page, "videoDidFailPlaying");
        String played = "prepared, start, finished, clicked, failed " + StatusCode.VIDEO_DID_FAILE_PLAYING_ERROR.code;
        assertEquals("[" + played + "]", events.events.toString());
        // Trackers carry replay_num: 0 for start and end, 1 for the click after the video ended.
        waitFor(received("tracking_type=video_start&unit=window_unit", "replay_num=0", 1));
        waitFor(received("tracking_type=video_end&unit=window_unit", "replay_num=0", 1));
        waitFor(received("tracking_type=video_click&unit=window_unit", "replay_num=1", 1));

        // Hiding pauses the page's audio and sets GONE; showing again resumes it and sets VISIBLE.
        windowAd.hiddenWindowAd();
        assertEquals("javascript:pauseVideoAudio() " + View.GONE, shadowOf(page).getLastLoadedUrl() + " " + view.getVisibility());
        windowAd.showAgainAfterHiding();
        assertEquals("javascript:resumeVideoAudio() " + View.VISIBLE, shadowOf(page).getLastLoadedUrl() + " " + view.getVisibility());

        // the refresh: a new ad two seconds after show, shown when the one on screen ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The refreshed ad replaces windowAdView, so the test waits until the field no longer
        // holds the old view.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return view(windowAd) != view; }
        });
        assertTrue(adRequest("window_unit").contains("ad_type=6&trigger=sdk"));
        View next = view(windowAd);
        // The new page is finished by hand and then the old video ends; the new view is then in
        // the content frame, the old one is detached 300 ms later, and the listener hears prepared
        // and start again.
        shadowOf(page(next)).getWebViewClient().onPageFinished(page(next), "");
        call(page, "videoDidEndPlaying");
        assertSame(content, next.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(view.getParent());
        assertEquals("[" + played + ", prepared, start]", events.events.toString());

        // destroy detaches the current view from its parent.
        windowAd.destroy();
        assertNull(next.getParent());
    }

    @Test
    public void noAdFailsAndRetriesAfterTheInterval() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtmosplayWindowAd windowAd = new AtmosplayWindowAd(activity, "app", "window_none");
        Events events = new Events();
        windowAd.setWindowAdListener(events);
        waitFor(size(events.events, 1));
        // With no ad for the unit, the listener gets a single PRELOAD_NO_AD failure.
        assertEquals("[failed " + StatusCode.PRELOAD_NO_AD.code + "]", events.events.toString());

        // 59 seconds of clock plus a quiet pause bring no second request, but one more second
        // does, so the retry runs 60 seconds after the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        quiet();
        assertEquals(1, count("ad_unit_id=window_none&", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(size(events.events, 2));
        // The retry's result reaches the listener as a second event, and its request is marked
        // trigger=sdk.
        assertTrue(adRequest("window_none").contains("ad_type=6&trigger=sdk"));
    }

    @Test
    public void aPendingAdLeavesThePendingSetById() {
        // appendUid turns the unit name into the slot id, yet findPendingReadyAd still finds the
        // slot by the plain unit name.
        AdSlot slot = new AdSlot(AdSlot.appendUid("window_unit"), AdType.WINDOWAD);
        slot.setStatus(17);
        AdCache.getInstance().addPendingAd(slot);
        assertSame(slot, AdCache.getInstance().findPendingReadyAd("window_unit"));
        // Removal takes the slot's id, not the unit name.
        AdCache.getInstance().removePendingAd(slot.getId());
        assertNull(AdCache.getInstance().findPendingReadyAd("window_unit"));
    }

    @Test
    public void destroyCancelsTheRequestAndTheRetry() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtmosplayWindowAd pending = new AtmosplayWindowAd(activity, "app", "window_cancelled");
        AtmosplayWindowAd failed = new AtmosplayWindowAd(activity, "app", "window_failed");
        Events events = new Events();
        pending.setWindowAdListener(events);
        failed.setWindowAdListener(events);
        // Destroyed right after construction, this ad never reports; the one event expected comes
        // from the other ad.
        pending.destroy();
        waitFor(size(events.events, 1));
        // Destroying the failed ad after its failure cancels its retry: sixty seconds on, there is
        // still one event and one request for it.
        failed.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        quiet();
        assertEquals("[failed " + StatusCode.PRELOAD_NO_AD.code + "]", events.events.toString());
        assertEquals(1, count("ad_unit_id=window_failed&", ""));
    }
}
