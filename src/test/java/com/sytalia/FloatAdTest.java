package com.sytalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sytalia.constants.StatusCode;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.listener.FloatAdListener;
import com.sytalia.presenter.AtmosplayAdActivity;
import com.sytalia.presenter.widget.AtmosFloatAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FloatAdTest.PageLoadingWebView.class)
public class FloatAdTest extends StubServerTest {

    /** Plays the page: a file:// page loads and its WebViewClient hears onPageFinished afterwards, as on a device. */
    @Implements(WebView.class)
    public static class PageLoadingWebView extends ShadowWebView {
        static final List<String> pages = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            if (url.startsWith("file://")) {
                pages.add(url);
                performSuccessfulPageLoadClientCallbacks();
            } else {
                performNoPageLoadClientCallbacks();
            }
            // The base shadow still records the url, which getLastLoadedUrl reads afterwards.
            super.loadUrl(url);
        }
    }

    /**
     * One listener for both loading and playing, recording every callback in order as a short
     * string; has(event) turns one entry into a waitFor condition.
     */
    static class Events implements AtmosplayAdLoadListener, FloatAdListener {
        final List<String> events = new ArrayList<>();

        public void onLoadFinished() { events.add("loaded"); }
        public void onLoadFailed(int code, String message) { events.add("loadFailed " + code); }
        public void onFloatAdStartPlaying() { events.add("start"); }
        public void onFloatAdEndPlaying() { events.add("end"); }
        public void onUserEarnedReward() { events.add("reward"); }
        public void onFloatAdClicked() { events.add("clicked"); }
        public void onFloatAdClosed() { events.add("closed"); }
        public void onFloatAdError(int code, String message) { events.add("error " + code); }

        Callable<Boolean> has(final String event) {
            return new Callable<Boolean>() {
                public Boolean call() { return events.contains(event); }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** The host; Robolectric leaves its window invisible to views: play the window manager's part and show it. */
    private static Activity host() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Idling runs the posted visibility change before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Looks only among the direct children of the content frame and returns null when no float
     * view is attached.
     */
    private static AtmosFloatAdView floatView(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AtmosFloatAdView) return (AtmosFloatAdView) content.getChildAt(i);
        }
        return null;
    }

    /**
     * True once the float view is attached and reports hasShown().
     */
    private static Callable<Boolean> shown(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() { return floatView(activity) != null && floatView(activity).hasShown(); }
        };
    }

    private static Callable<Boolean> tracked(final String type) {
        return new Callable<Boolean>() {
            public Boolean call() { return trackings("float_unit").contains(type); }
        };
    }

    /**
     * Uses at least n rather than exactly n, because the server log also holds float_present
     * reports from earlier tests, and each test counts from its own baseline.
     */
    private static Callable<Boolean> presented(final int n) {
        return new Callable<Boolean>() {
            public Boolean call() { return Collections.frequency(trackings("float_unit"), "float_present") >= n; }
        };
    }

    /**
     * Describes the view's margins, its size and its page's size as "left,top WxH page WxH" so one
     * string comparison checks them all.
     */
    private static String place(View view) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        View page = ((ViewGroup) view).getChildAt(0);
        return params.leftMargin + "," + params.topMargin + " " + params.width + "x" + params.height
                + " page " + page.getLayoutParams().width + "x" + page.getLayoutParams().height;
    }

    @Test
    public void showsAtPointClicksThroughToTheAdAndCloses() throws Exception {
        AtmosplayFloatAd floatAd = AtmosplayFloatAd.init(app, "app");
        Events events = new Events();
        // isReady below confirms the loaded ad is kept for the unit.
        floatAd.loadAd("float_unit", events);
        waitFor(events.has("loaded"));
        assertTrue(floatAd.isReady("float_unit"));
        // A float ad asks for ad_type=5, followed by trigger=user.
        assertTrue(adRequest("float_unit").contains("ad_type=5&trigger=user"));

        Activity activity = host();
        // Baseline of float_present reports, taken before this show.
        int presents = Collections.frequency(trackings("float_unit"), "float_present");
        floatAd.setPointAndWidth(10, 20, 300);
        floatAd.show(activity, "float_unit", events);
        waitFor(shown(activity));
        AtmosFloatAdView view = floatView(activity);
        assertTrue(floatAd.hasShown());
        // 300 wide, 150 high from the payload's 200x100 float button
        assertEquals("10,20 300x150 page 300x150", place(view));
        String page = PageLoadingWebView.pages.get(PageLoadingWebView.pages.size() - 1);
        assertTrue(new String(Files.readAllBytes(Paths.get(URI.create(page))), "UTF-8").contains("float button page"));
        // After the page finishes, the view runs startAd() in it.
        assertEquals("javascript:startAd()", shadowOf((WebView) view.getChildAt(0)).getLastLoadedUrl());
        waitFor(presented(presents + 1));

        floatAd.hiddenFloatAd();
        assertEquals(View.INVISIBLE, view.getVisibility());
        floatAd.showAgainAfterHiding();
        assertEquals(View.VISIBLE, view.getVisibility());
        // Moving to (30, 40) at 200 wide keeps the same view, and the 200x100 ratio gives a height
        // of 200 × 100 / 200 = 100.
        floatAd.updatePointAndWidth(activity, 30, 40, 200);
        assertSame(view, floatView(activity));
        assertEquals("30,40 200x100 page 200x100", place(view));

        // An ACTION_UP at (5, 5) inside the view reports float_click and starts the ad activity
        // from the application, which is why the intent is read from the application's shadow.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(tracked("float_click"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AtmosplayAdActivity.class.getName(), intent.getComponent().getClassName());
        Activity ad = Robolectric.buildActivity(AtmosplayAdActivity.class, intent).setup().get();
        // In the ad activity, the content root's first child is the WebView whose bridge is
        // called. The control clicked later is the third child of the root's second child.
        ViewGroup root = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        Object bridge = shadowOf((WebView) root.getChildAt(0)).getJavascriptInterface("atmosplay");
        // Plays the page: video start, video end, then install. In the events these appear as
        // start, end, reward and clicked.
        for (String call : new String[]{"videoDidStartPlaying", "videoDidEndPlaying", "onInstallSelected"}) {
            bridge.getClass().getMethod(call).invoke(bridge);
        }
        // past the close button's 300 ms guard against double clicks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((ViewGroup) root.getChildAt(1)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing also removes the float view from the host and clears hasShown.
        assertEquals("[loaded, start, end, reward, clicked, closed]", events.events.toString());
        assertNull(floatView(activity));
        assertFalse(floatAd.hasShown());
        // once for the view, though hidden, shown again and re-laid
        assertEquals(presents + 1, Collections.frequency(trackings("float_unit"), "float_present"));
    }

    @Test
    public void destroyReleasesTheViewAndTheListeners() throws Exception {
        AtmosplayFloatAd floatAd = AtmosplayFloatAd.init(app, "app");
        Events events = new Events();
        floatAd.loadAd("float_unit", events);
        waitFor(events.has("loaded"));
        Activity activity = host();
        int presents = Collections.frequency(trackings("float_unit"), "float_present");
        floatAd.setPointAndWidth(0, 0, 100);
        floatAd.show(activity, "float_unit", events);
        waitFor(shown(activity));
        // its impression has reached the server before the next test counts them
        waitFor(presented(presents + 1));

        // destroy takes the view off the host at once, without any looper time.
        floatAd.destroy();
        assertNull(floatView(activity));
        assertFalse(floatAd.hasShown());
        // the ad is still loaded: a new load answers at once, to no one
        floatAd.loadAd("float_unit", null);
        shadowOf(Looper.getMainLooper()).idle();
        // The null listener gets nothing, and the earlier Events hears no second loaded.
        assertEquals("[loaded]", events.events.toString());
    }

    @Test
    public void showBeforeLoadDoesNothingAndAUnitWithoutAdFailsToLoad() throws Exception {
        AtmosplayFloatAd floatAd = AtmosplayFloatAd.init(app, "app");
        Events events = new Events();
        Activity activity = host();
        // A show before any load attaches nothing and starts no activity.
        floatAd.show(activity, "float_no_ad", events);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(floatView(activity));
        assertNull(shadowOf(app).getNextStartedActivity());

        floatAd.loadAd("float_no_ad", events);
        waitFor(events.has("loadFailed " + StatusCode.PRELOAD_NO_AD.code));
        assertFalse(floatAd.isReady("float_no_ad"));
        // Only the load failure is reported; the earlier show reported nothing at all.
        assertEquals(1, events.events.size());
    }
}
