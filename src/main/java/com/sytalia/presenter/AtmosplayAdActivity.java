/*
 * Presents one cached ad full-screen: onCreate finds the ad by id in AdCache, loads its cached
 * page file into a WebView and exposes an AdBridge to the page. The page drives the ad through the
 * bridge, whose calls run on the main thread, report status events to AdResourceManager and fire
 * tracker urls. videoStarted and videoFinished keep start and end from reporting twice. closed
 * limits the close to one report and drops bridge calls that arrive after it. opened tells
 * onDestroy whether a close report is still owed.
 */
package com.sytalia.presenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.sytalia.AdResourceManager;
import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdCache;
import com.sytalia.entity.AdConfig;
import com.sytalia.entity.AdSlot;
import com.sytalia.net.TrackingReporter;
import com.sytalia.utils.Logger;
import com.sytalia.utils.StorageManager;
import com.sytalia.utils.SystemUtils;
import com.sytalia.utils.web.AdWebView;

import java.io.File;

/**
 * Shows a full-screen ad: the cached page of the payload's video url, talking to the SDK through "atmosplay".
 */
public class AtmosplayAdActivity extends Activity {
    private static final String TAG = "AtmosplayAdActivity";
    private static final String EXTRA_AD_ID = "sytalia.ad_id";

    private String adId;
    private AdConfig adConfig;
    private WebView webView;
    private CountDownCloseButton closeButton;
    /**
     * Main-looper handler that bridge calls run through; onDestroy clears its pending posts.
     */
    private Handler mainHandler;

    private boolean opened;
    /**
     * Set by closeAd and onVideoFail before their reports, and read by the bridge and by
     * onDestroy, so at most one close is reported.
     */
    private boolean closed;
    private boolean videoStarted;
    private boolean videoFinished;

    public static void launch(Context context, String adId) {
        Intent intent = new Intent(context, AtmosplayAdActivity.class);
        intent.putExtra(EXTRA_AD_ID, adId);
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        adId = getIntent().getStringExtra(EXTRA_AD_ID);
        AdSlot slot = AdCache.getInstance().findAd(adId);
        // Any missing piece (slot, payload, storage manager or cached page file) aborts before
        // fields or views are set up. onDestroy then finds opened false and a null handler and
        // WebView, and only calls super.
        if (slot == null || slot.getAdData() == null || StorageManager.getInstance(null) == null
                || !new File(slot.getCachePath()).exists()) {
            Logger.warn(TAG, "ad materials not found: " + adId);
            // Only an ad with an id gets the materials error event; without one the activity just
            // finishes.
            if (adId != null) {
                AdResourceManager.getInstance().postPresentEvent(adId, StatusCode.AD_MATERIALS_ERROR);
            }
            finish();
            return;
        }
        // 18: showing
        slot.setStatus(18);
        adConfig = slot.getAdData();
        mainHandler = new Handler(Looper.getMainLooper());

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        webView = new AdWebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // This setting exists from API 17 on; with auto play on, no user gesture is required,
            // so the page can start the video itself.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(!AdResourceManager.getInstance().isVideoAutoPlay());
        }
        // Registered before the page is loaded, so the page's script can reach the atmosplay
        // object from its first run.
        webView.addJavascriptInterface(new AdBridge(), "atmosplay");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // After the cached page loads, its startAd function runs; when audio is off in the
                // SDK settings, pauseVideoAudio follows right away.
                view.loadUrl("javascript:startAd()");
                if (!AdResourceManager.getInstance().isAudioEnabled()) {
                    view.loadUrl("javascript:pauseVideoAudio()");
                }
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A null video config gives the button a null close button config.
        closeButton = new CountDownCloseButton(this,
                adConfig.getVideoConfig() == null ? null : adConfig.getVideoConfig().getCloseButton());
        closeButton.setVisibility(View.GONE);
        // Back presses are ignored, so this button is the only way the user can leave the ad.
        closeButton.setCloseClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAd();
            }
        });
        root.addView(closeButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        closeButton.applyLayout("", 0);

        setContentView(root);

        // Set right before the open event, so a later onDestroy knows a close report is owed.
        opened = true;
        AdResourceManager.getInstance().postPresentEvent(adId, StatusCode.PRESENT_AD_OPENED);
        TrackingReporter.report(this, adConfig.getVideoPresentSdkTrackers(), null);
        TrackingReporter.report(this, adConfig.getLandingPresentedTrackers(), null);

        webView.loadUrl("file://" + slot.getCachePath());
    }

    @Override
    public void onBackPressed() {
        // the ad closes through its close button only
    }

    @Override
    protected void onDestroy() {
        // Covers exits that bypass closeAd, such as finish called elsewhere. isFinishing is false
        // when the activity is only being recreated, so no close is reported then.
        if (opened && !closed && isFinishing()) {
            closed = true;
            AdResourceManager.getInstance().postPresentEvent(adId, StatusCode.PRESENT_AD_CLOSED);
        }
        if (mainHandler != null) {
            // Drops bridge posts still queued, so none runs after the WebView is destroyed.
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (webView != null) {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private void onVideoStart() {
        if (videoStarted) {
            return;
        }
        videoStarted = true;
        AdResourceManager.getInstance().postPresentEvent(adId, StatusCode.PRESENT_VIDEO_START);
        TrackingReporter.report(this, adConfig.getVideoStartPlayingTrackers(), null);

        // force_close_button: the close button counts down from the start of the video
        if (adConfig.getForceCloseButton() > 0) {
            // For example, a value of 5 sets the count to 5 and starts the countdown; 0 or less
            // leaves the button untouched until the video ends.
            closeButton.setCount(adConfig.getForceCloseButton());
            closeButton.startCountdown();
        }
    }

    private void onVideoEnd() {
        if (videoFinished) {
            return;
        }
        videoFinished = true;
        // Reports video finished, then presentation successful, in that order, once per ad.
        AdResourceManager.getInstance().postPresentEvent(adId, StatusCode.PRESENT_VIDEO_FINISHED);
        AdResourceManager.getInstance().postPresentEvent(adId, StatusCode.PRESENT_SUCCESSFUL);
        TrackingReporter.report(this, adConfig.getVideoEndedPlayingTrackers(), null);

        // Whatever the force-close value was, the countdown is restarted from zero once the video
        // ends.
        closeButton.setCount(0);
        closeButton.startCountdown();
    }

    /**
     * No flag guards this: each install tap reports its event and click trackers again.
     */
    private void onInstall() {
        AdResourceManager.getInstance().postPresentEvent(adId, StatusCode.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
        TrackingReporter.report(this, adConfig.getVideoClickTrackers(), null);
        TrackingReporter.report(this, adConfig.getClickToActionTrackers(), null);

        // Builtin means the SDK downloads the app itself and hands over the download-finished
        // trackers; start trackers fire only when that call reports success. Otherwise the app
        // market is opened with the store packages and the target url.
        if (adConfig.isClickActionBuiltin()) {
            if (SystemUtils.downloadFileTracked(
                    this,
                    adConfig.getClickActionTargetUrl(),
                    adConfig.getClickActionAppName(),
                    adConfig.getDownloadFinishedTrackers())) {
                TrackingReporter.report(this, adConfig.getDownloadStartTrackers(), null);
            } else {
                Toast.makeText(this, "Download app failed", Toast.LENGTH_SHORT).show();
            }
        } else if (!SystemUtils.openAppMarket(this, adConfig.getClickActionStorePackages(), adConfig.getClickActionTargetUrl())) {
            Toast.makeText(this, "Open App Market failed", Toast.LENGTH_SHORT).show();
        }
    }

    private void onVideoFail() {
        // Set first, so bridge calls still queued are dropped and onDestroy posts no extra close.
        closed = true;
        // AdResourceManager reports a failure as onAdsError, then onAdClosed
        AdResourceManager.getInstance().postPresentEvent(adId, StatusCode.VIDEO_DID_FAILE_PLAYING_ERROR);
        TrackingReporter.report(this, adConfig.getVideoDidFailLoadingTrackers(), null);
        finish();
    }

    private void closeAd() {
        if (closed) {
            return;
        }
        closed = true;
        // Trackers fire, then the close event, then finish; closed is already true, so onDestroy
        // adds nothing.
        TrackingReporter.report(this, adConfig.getLandingDismissedTrackers(), null);
        AdResourceManager.getInstance().postPresentEvent(adId, StatusCode.PRESENT_AD_CLOSED);
        finish();
    }

    /**
     * The page's "atmosplay" bridge; its calls come on a WebView thread and run on the main thread.
     */
    public class AdBridge {

        @JavascriptInterface
        public void videoDidStartPlaying() {
            post(new Runnable() {
                @Override
                public void run() {
                    onVideoStart();
                }
            });
        }

        @JavascriptInterface
        public void videoDidEndPlaying() {
            post(new Runnable() {
                @Override
                public void run() {
                    onVideoEnd();
                }
            });
        }

        @JavascriptInterface
        public void onInstallSelected() {
            post(new Runnable() {
                @Override
                public void run() {
                    onInstall();
                }
            });
        }

        @JavascriptInterface
        public void videoDidFailPlaying() {
            post(new Runnable() {
                @Override
                public void run() {
                    onVideoFail();
                }
            });
        }

        /**
         * Each action runs on the main thread only if the ad has not closed by then; closed is
         * read there, on the same thread that sets it.
         */
        private void post(final Runnable action) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!closed) {
                        action.run();
                    }
                }
            });
        }
    }
}
