/*
 * Robolectric tests of the banner ad against the stub server. The first test follows one banner
 * through prepare, display, click, automatic refresh and destroy. The second covers a unit with no
 * ad, its timed retry, a destroy during an in-flight request, and a missing app id. Each test
 * hosts an activity, records listener callbacks in order in Events, and checks the server's
 * request log for both ad requests and tracking reports. It waits on background work with waitFor
 * and drives the main looper's clock with idle and idleFor.
 */
package com.sytalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sytalia.constants.StatusCode;
import com.sytalia.entity.BannerSize;
import com.sytalia.listener.BannerListener;
import com.sytalia.presenter.widget.AtmosBannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BannerTest extends StubServerTest {

    /**
     * Records each callback as a short string so a test can compare the whole sequence, and also
     * keeps every prepared banner view.
     */
    static class Events implements BannerListener {
        final List<String> events = new ArrayList<>();
        final List<AtmosBannerView> prepared = new ArrayList<>();

        public void onBannerPrepared(AtmosBannerView banner) { prepared.add(banner); events.add("prepared"); }
        public void onBannerPreparedFailed(int code, String message) { events.add("failed " + code); }
        public void onBannerClicked() { events.add("clicked"); }
    }

    private Activity activity;
    private FrameLayout container;

    private void host() {
        // Robolectric marks windows invisible unless told otherwise; the banner counts as shown when its window is
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        // Setting the container as the activity's content means a banner placed in it is attached
        // to a window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    /**
     * Condition for waitFor: true while the tracking type appears exactly n times in
     * trackings(unit), so a later extra report would make it false again.
     */
    private static Callable<Boolean> count(final String unit, final String type, final int n) {
        return new Callable<Boolean>() {
            public Boolean call() { return Collections.frequency(trackings(unit), type) == n; }
        };
    }

    /**
     * Counts the unit's ad requests in the server log. The trailing & keeps one id from matching a
     * longer one that starts with it, so banner_unit does not match ad_unit_id=banner_unit2&.
     */
    private static int adRequests(String unit) {
        int n = 0;
        for (String request : server.requests()) {
            if (request.startsWith("/v1/ad?") && request.contains("ad_unit_id=" + unit + "&")) n++;
        }
        return n;
    }

    /** Plays the page: waits for the banner view of the answer, then finishes loading its page. */
    private static WebView finishPage(final AtmosplayBanner banner, final AtmosBannerView previous) throws Exception {
        // The banner's private bannerView is read by reflection. Waiting until it differs from
        // previous lets the same helper pick up the view created by a refresh.
        final Field field = AtmosplayBanner.class.getDeclaredField("bannerView");
        field.setAccessible(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return field.get(banner) != null && field.get(banner) != previous; }
        });
        // The page's WebView is the banner view's first child. Robolectric loads no page, so
        // onPageFinished is fired on the shadow's client, and the idle runs whatever that call
        // posted.
        WebView webView = (WebView) ((ViewGroup) field.get(banner)).getChildAt(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        shadowOf(Looper.getMainLooper()).idle();
        return webView;
    }

    @Test
    public void preparesShowsClicksRefreshesAndDestroys() throws Exception {
        host();
        AtmosplayBanner banner = new AtmosplayBanner(activity, "app", "banner_unit", BannerSize.BANNER_728x90, container);
        Events events = new Events();
        banner.setBannerListener(events);
        banner.loadAd();
        WebView webView = finishPage(banner, null);
        // The ad request carries ad_type=9 and the size passed to the constructor.
        assertTrue(adRequest("banner_unit").contains("ad_type=9&"));
        assertTrue(adRequest("banner_unit").contains("banner_size=728x90"));
        AtmosBannerView first = events.prepared.get(0);
        assertSame(first, container.getChildAt(0));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Example Game - Install"));
        // Sizes are dp scaled by the screen density and truncated to int: at density 1.5, 728 dp
        // gives 1092 px and 90 dp gives 135 px.
        float density = Resources.getSystem().getDisplayMetrics().density;
        assertEquals((int) (728 * density), webView.getLayoutParams().width);
        assertEquals((int) (90 * density), webView.getLayoutParams().height);
        waitFor(count("banner_unit", "banner_imp", 1));
        first.onScreenStateChanged(View.SCREEN_STATE_ON);

        // Only 29 s pass here, so no refresh has started yet and one ad request is asserted below.
        // The single second added later brings the second request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 20, 0));
        // The page's bridge object is fetched by the name it is registered under. Invoking
        // onInstallSelected on it reflectively plays an install tap from the page.
        Object bridge = shadowOf(webView).getJavascriptInterface("ZPLAYAds");
        bridge.getClass().getMethod("onInstallSelected").invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(count("banner_unit", "banner_click", 1));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
        // The click report must carry the touch point converted to dp, as float strings: at
        // density 2, click_x=50.0 and click_y=10.0.
        boolean clickAt = false;
        for (String request : server.requests()) {
            clickAt |= request.contains("tracking_type=banner_click") && request.contains("click_x=" + 100 / density)
                    && request.contains("click_y=" + 20 / density);
        }
        assertTrue(clickAt);
        // The click itself has not started another ad request.
        assertEquals(1, adRequests("banner_unit"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WebView secondWebView = finishPage(banner, first);
        assertEquals(2, adRequests("banner_unit"));
        // After the refresh, the container holds only the new banner view, and the old page's
        // WebView has been destroyed.
        assertEquals(1, container.getChildCount());
        assertNotSame(first, container.getChildAt(0));
        assertTrue(shadowOf(webView).wasDestroyCalled());
        waitFor(count("banner_unit", "banner_imp", 2));
        // The refresh reports prepared a second time, while the click reported clicked only once.
        assertEquals("[prepared, clicked, prepared]", events.events.toString());

        banner.destroy();
        // Sixty seconds of looper time plus a short real wait give any refresh or report still
        // scheduled a chance to run; both counts stay as they were.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(300);
        assertEquals(2, adRequests("banner_unit"));
        assertEquals(2, Collections.frequency(trackings("banner_unit"), "banner_imp"));
        assertTrue(shadowOf(secondWebView).wasDestroyCalled());
    }

    @Test
    public void failsAndRetriesWithoutAdFailsWithoutAppIdAndDestroyCancelsThePendingRequest() throws Exception {
        host();
        AtmosplayBanner banner = new AtmosplayBanner(activity, "app", "banner_none");
        banner.setBannerContainer(container);
        final Events events = new Events();
        banner.setBannerListener(events);
        banner.loadAd();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return !events.events.isEmpty(); }
        });
        // Only the failure is reported: no prepared event and no view added.
        assertEquals("[failed " + StatusCode.PRELOAD_NO_AD.code + "]", events.events.toString());
        // Without a BannerSize, the request asks for 320x50.
        assertTrue(adRequest("banner_none").contains("banner_size=320x50"));
        assertEquals(0, container.getChildCount());

        // the first failure is retried after the no-ad interval (60 s)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // The real-time wait lets any background request reach the server before the count is
        // read; at 59 s there is still only one request.
        Thread.sleep(300);
        assertEquals(1, adRequests("banner_none"));
        // The 60th second triggers the retry, which fails again with no ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return events.events.size() == 2; }
        });

        // a third load, destroyed while its request is in flight: no answer, no retry
        banner.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        // Polls for up to 500 × 10 ms = 5 s until the third request reaches the server, so that
        // destroy lands while its answer is pending.
        for (int i = 0; i < 500 && adRequests("banner_none") < 3; i++) {
            Thread.sleep(10);
        }
        banner.destroy();
        Thread.sleep(300);
        // Two minutes of looper time would cover another 60 s retry; none happens, and no third
        // failure is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(2, events.events.size());
        assertEquals(3, adRequests("banner_none"));

        // no app id: REQUEST_PARAMS_ERROR, with no request
        AtmosplayBanner noApp = new AtmosplayBanner(activity, "", "banner_none");
        // The same Events collects failures from both banners, so the third entry comes from
        // noApp.
        noApp.setBannerListener(events);
        noApp.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        String noAd = "failed " + StatusCode.PRELOAD_NO_AD.code;
        assertEquals("[" + noAd + ", " + noAd + ", failed " + StatusCode.REQUEST_PARAMS_ERROR.code + "]",
                events.events.toString());
        // noApp sent no ad request.
        assertEquals(3, adRequests("banner_none"));
        noApp.destroy();
    }
}
