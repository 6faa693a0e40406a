/*
 * Robolectric tests of native ads. A templated ad is loaded, its images and video are cached, and
 * it is bound to app views; it counts as impressed when on screen and clicks through to a
 * download, a landing page and a full-screen ad. An express ad renders HTML in a WebView, and its
 * JavaScript bridge reports clicks. A render without a ViewBinder falls back to an express view,
 * and wrong payload kinds, a unit with no ad and a missing render are all refused. Tests wait on
 * background work with waitFor, drive the main looper's clock, and compare the stub server's
 * tracking reports, sorted, with the expected types.
 */
package com.sytalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.sytalia.constants.StatusCode;
import com.sytalia.nativead.AdLoader;
import com.sytalia.nativead.NativeAd;
import com.sytalia.nativead.NativeAdExpressView;
import com.sytalia.nativead.NativeAdLoadListener;
import com.sytalia.nativead.NativeAdRender;
import com.sytalia.nativead.NativeEventListener;
import com.sytalia.nativead.ViewBinder;
import com.sytalia.presenter.AtmosplayAdActivity;
import com.sytalia.presenter.NativeAdLandingPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest extends StubServerTest {

    /**
     * One listener for both loading and events: it keeps the loaded NativeAd and records each
     * callback in order as a short string.
     */
    static class Events implements NativeAdLoadListener, NativeEventListener {
        final List<String> events = new ArrayList<>();
        NativeAd nativeAd;

        public void onNativeAdLoaded(NativeAd ad) { nativeAd = ad; events.add("loaded"); }
        public void onNativeAdFailed(int code, String message) { events.add("failed " + code); }
        public void onAdImpressed(View view) { events.add("impressed"); }
        public void onAdClicked(View view) { events.add("clicked"); }

        Callable<Boolean> has(final String event) {
            return new Callable<Boolean>() {
                public Boolean call() { return events.contains(event); }
            };
        }
    }

    /**
     * Both lists are sorted before comparing, so order doesn't matter but counts do: two
     * native_click reports need native_click listed twice in types.
     */
    private static Callable<Boolean> tracked(final String unit, final String... types) {
        return new Callable<Boolean>() {
            public Boolean call() {
                List<String> got = trackings(unit);
                Collections.sort(got);
                List<String> want = new ArrayList<>();
                Collections.addAll(want, types);
                Collections.sort(want);
                return got.equals(want);
            }
        };
    }

    /** Plays the page's part: a call on the express view's "native" bridge (a private class). */
    private static void call(Object bridge, String name) throws Exception {
        // setAccessible is needed even for a public method, because the bridge's own class is
        // private and invoke would otherwise fail with IllegalAccessException.
        Method method = bridge.getClass().getMethod(name);
        method.setAccessible(true);
        method.invoke(bridge);
    }

    /**
     * Gives the child the id the ViewBinder looks up and adds it to the ad view.
     */
    private static <T extends View> T add(ViewGroup adView, T child, int id) {
        child.setId(id);
        adView.addView(child);
        return child;
    }

    /** @return the first thing the loader reports */
    private static String firstEvent(AdLoader loader) throws Exception {
        // A fresh Events for each call, so the result is the first callback from this loader only;
        // an exception thrown by loadAd reaches the caller.
        final Events events = new Events();
        loader.setNativeAdLoadListener(events);
        loader.loadAd();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return !events.events.isEmpty(); }
        });
        return events.events.get(0);
    }

    /** Advances the main looper's clock, so the impression checks and layout passes run. */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void nativeAdLoadsRendersImpressesAndClicks() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Generated ids stand for the views the stock two-line list layout lacks; that layout's
        // text1 and text2 serve as title and text.
        int icon = View.generateViewId(), image = View.generateViewId(), button = View.generateViewId(), video = View.generateViewId();
        AtmosplayNativeAd ad = new AtmosplayNativeAd(activity, "app", "native_unit");
        ad.setAdRender(new NativeAdRender(new ViewBinder.Builder(android.R.layout.simple_list_item_2)
                .titleId(android.R.id.text1).textId(android.R.id.text2).iconImageId(icon).mainImageId(image)
                .actionButtonId(button).videoViewId(video).build()));
        Events events = new Events();
        ad.setNativeAdLoadListener(events);
        ad.loadAd();
        waitFor(events.has("loaded"));
        // Native ads ask for ad_type=3.
        assertTrue(adRequest("native_unit").contains("ad_type=3"));
        // images are fetched into the cache before any view asks for them
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> requests = server.requests();
                return requests.contains("/www/icon.png") && requests.contains("/www/image.png") && requests.contains("/www/button.png");
            }
        });

        NativeAd nativeAd = events.nativeAd;
        nativeAd.setNativeEventListener(events);
        FrameLayout host = new FrameLayout(activity);
        // createAdView inflates the ViewBinder's layout into the host. The test then binds a
        // hand-built view that uses the same ids.
        View inflated = nativeAd.createAdView(activity, host);
        assertTrue(inflated.findViewById(android.R.id.text1) instanceof TextView);
        assertTrue(inflated.findViewById(android.R.id.text2) instanceof TextView);

        LinearLayout adView = new LinearLayout(activity);
        TextView title = add(adView, new TextView(activity), android.R.id.text1);
        TextView text = add(adView, new TextView(activity), android.R.id.text2);
        final ImageView iconView = add(adView, new ImageView(activity), icon);
        final ImageView imageView = add(adView, new ImageView(activity), image);
        final Button buttonView = add(adView, new Button(activity), button);
        VideoView videoView = add(adView, new VideoView(activity), video);
        // renderAdView finds each child by the ids given to the ViewBinder. Images arrive later,
        // so their drawables and the button background are awaited.
        nativeAd.renderAdView(adView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return iconView.getDrawable() != null && imageView.getDrawable() != null && buttonView.getBackground() != null;
            }
        });
        assertEquals("Example Game", title.getText().toString());
        assertEquals("A small game to try.", text.getText().toString());
        ShadowVideoView shadowVideo = shadowOf(videoView);
        File videoFile = new File(shadowVideo.getVideoPath());
        // The video path points at the cached copy, whose length matches the stub's file.
        assertEquals(new File("stubs/www/video.mp4").length(), videoFile.length());

        // fully visible: one impression, the video plays; mostly hidden: the video pauses
        host.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        activity.setContentView(host);
        tick();
        tick();
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        // Scrolling 150 of the 200 px out of view leaves a quarter of the ad visible, and the
        // video pauses.
        host.scrollTo(0, 150);
        tick();
        assertEquals(ShadowVideoView.PAUSE, shadowVideo.getCurrentVideoState());
        host.scrollTo(0, 0);
        tick();
        waitFor(tracked("native_unit", "native_present"));
        // Only one impression is reported, even though the view was mostly hidden and then fully
        // shown again.
        assertEquals("[loaded, impressed]", events.events.toString());

        // a click on the view: the download; a touch on the video: the landing page with the cached video
        title.performClick();
        waitFor(tracked("native_unit", "native_present", "native_click", "download_start"));
        // The click on the view queued one request with the system DownloadManager.
        assertEquals(1, shadowOf(activity.getSystemService(android.app.DownloadManager.class)).getRequestCount());
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (1, 1) on the video, stamped with the current uptime, starts the landing
        // page activity.
        videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeAdLandingPageActivity.class.getName(), landing.getComponent().getClassName());
        NativeAdLandingPageActivity page = Robolectric.buildActivity(NativeAdLandingPageActivity.class, landing).setup().get();
        WebView pageWebView = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(shadowOf(pageWebView).getLastLoadDataWithBaseURL().data.contains("src='file://" + videoFile.getPath() + "'"));

        // the button, once the session's full-screen ad is loaded: that ad
        final String sessionId = landing.getStringExtra("sytalia.session_id");
        // Polls the shared SytaLia instance until the ad under the intent's session id is ready.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return SytaLia.getInstance().isAdReady(sessionId); }
        });
        // The landing page's button, called through its bridge, starts the full-screen ad
        // activity.
        call(shadowOf(pageWebView).getJavascriptInterface("native"), "nativeButtonClick");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AtmosplayAdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The bound action button in the app's view starts the same activity.
        buttonView.performClick();
        assertEquals(AtmosplayAdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The two latest clicks add one native_click and one native_playable_click; because the
        // comparison is sorted, which click sent which is not checked.
        waitFor(tracked("native_unit", "native_present", "native_click", "download_start", "native_click", "native_playable_click"));
        assertEquals("[loaded, impressed, clicked, clicked, clicked]", events.events.toString());
    }

    @Test
    public void nativeExpressAdRendersHtmlAndItsBridgeClicks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtmosplayNativeExpressAd ad = new AtmosplayNativeExpressAd(activity, "app", "native_html_unit");
        Events events = new Events();
        ad.setNativeAdLoadListener(events);
        ad.loadAd();
        waitFor(events.has("loaded"));

        NativeAd nativeAd = events.nativeAd;
        nativeAd.setNativeEventListener(events);
        FrameLayout host = new FrameLayout(activity);
        // For an express ad, createAdView returns a NativeAdExpressView whose first child is the
        // WebView.
        View adView = nativeAd.createAdView(activity, host);
        assertTrue(adView instanceof NativeAdExpressView);
        nativeAd.renderAdView(adView);
        WebView webView = (WebView) ((ViewGroup) adView).getChildAt(0);
        // The HTML's controls call the bridge registered as native.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("onclick='native.nativeButtonClick()'"));
        Object bridge = shadowOf(webView).getJavascriptInterface("native");
        // After nativeCanPlay, the view runs javascript:PLAY() in the page once it is on screen,
        // as asserted below.
        call(bridge, "nativeCanPlay");
        shadowOf(Looper.getMainLooper()).idle();

        // The view gets 300 px of width and wrap_content height; after two ticks it measures 200
        // px high.
        host.addView(adView, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(host);
        tick();
        tick();
        assertEquals(200, adView.getHeight());
        assertEquals("javascript:PLAY()", shadowOf(webView).getLastLoadedUrl());
        waitFor(tracked("native_html_unit", "native_present"));

        // Each of the three bridge calls opens the game's market details page, started on the
        // activity.
        for (String method : new String[]{"nativeVideoDidClick", "nativeButtonClick", "nativeCoverImageDidClick"}) {
            call(bridge, method);
            shadowOf(Looper.getMainLooper()).idle();
            Intent market = shadowOf(activity).getNextStartedActivity();
            assertEquals("market://details?id=com.example.game", market.getDataString());
            assertEquals("com.android.vending", market.getPackage());
        }
        // The three clicks give native_click twice and native_playable_click once, beside the
        // single native_present.
        waitFor(tracked("native_html_unit", "native_present", "native_click", "native_playable_click", "native_click"));
        assertEquals("[loaded, impressed, clicked, clicked, clicked]", events.events.toString());
    }

    @Test
    public void aRenderWithoutViewBinderGivesAnExpressViewThatTakesClicks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtmosplayNativeAd ad = new AtmosplayNativeAd(activity, "app", "native_unit");
        // A NativeAdRender without a ViewBinder makes createAdView return a WebView with the same
        // native bridge as the express ad.
        ad.setAdRender(new NativeAdRender(null));
        Events events = new Events();
        ad.setNativeAdLoadListener(events);
        ad.loadAd();
        waitFor(events.has("loaded"));
        events.nativeAd.setNativeEventListener(events);
        View adView = events.nativeAd.createAdView(activity, new FrameLayout(activity));
        events.nativeAd.renderAdView(adView);
        WebView webView = (WebView) ((ViewGroup) adView).getChildAt(0);
        call(shadowOf(webView).getJavascriptInterface("native"), "nativeCoverImageDidClick");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded, clicked]", events.events.toString());
    }

    @Test
    public void wrongPayloadKindFailsAndAMissingRenderIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An express ad given the templated unit fails with KEY_ERROR, and so does a templated ad
        // given the HTML unit.
        assertEquals("failed " + StatusCode.KEY_ERROR.code, firstEvent(new AtmosplayNativeExpressAd(activity, "app", "native_unit")));
        AtmosplayNativeAd htmlOnNative = new AtmosplayNativeAd(activity, "app", "native_html_unit");
        htmlOnNative.setAdRender(new NativeAdRender(null));
        assertEquals("failed " + StatusCode.KEY_ERROR.code, firstEvent(htmlOnNative));
        AtmosplayNativeAd noAd = new AtmosplayNativeAd(activity, "app", "native_none_unit");
        noAd.setAdRender(new NativeAdRender(null));
        // For a unit with no ad, only a failure of some code is required.
        assertTrue(firstEvent(noAd).startsWith("failed "));
        // Without setAdRender, loading throws this RuntimeException through firstEvent. fail()
        // raises an AssertionError, which this catch does not take.
        try {
            firstEvent(new AtmosplayNativeAd(activity, "app", "native_unit"));
            fail("a native ad without a NativeAdRender was handed out");
        } catch (RuntimeException e) {
            assertEquals("Native Ad needs set up NativeAdRender.", e.getMessage());
        }
    }
}
