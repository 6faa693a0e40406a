/*
 * Renders an HTML banner ad in a WebView sized to the requested banner size, reports impressions,
 * and handles installs started by the page. Script in the page calls onInstallSelected through the
 * "ZPLAYAds" bridge; that notifies the listener, reports the click position taken from the last
 * touch-up, then starts a tracked download or opens an app store. A finished page load signals the
 * listener that the banner is prepared, and link clicks open in the browser instead of the
 * WebView. Becoming visible marks the view shown, reports the impression once and notifies the
 * exposure listener. destroy drops pending posted work, destroys the WebView and detaches the
 * view.
 */
package com.sytalia.presenter.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sytalia.entity.BannerAd;
import com.sytalia.entity.BannerSize;
import com.sytalia.listener.BannerListener;
import com.sytalia.net.TrackingReporter;
import com.sytalia.utils.SystemUtils;
import com.sytalia.utils.web.AdWebView;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class AtmosBannerView extends AdContainer {

    /**
     * The callback invoked when this View becomes visible.
     */
    public interface ExposureListener {
        void onExposed();
    }

    private BannerAd bannerAd;
    private WebView webView;
    private BannerListener bannerListener;
    /**
     * Main-looper handler; bridge calls arrive on a WebView background thread, so UI and listener
     * work is posted here.
     */
    private Handler handler;
    private ExposureListener exposureListener;
    private boolean shown;
    /**
     * Guards reportImpression so impression trackers fire at most once, even if the view becomes
     * visible again.
     */
    private boolean exposureTracked;
    /**
     * Raw pixel coordinates of the last ACTION_UP, later converted to dp for click tracking.
     */
    private float touchX, touchY;
    private float density;

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public AtmosBannerView(Context context, @NonNull BannerAd bannerAd, BannerSize size, @NonNull BannerListener bannerListener) {
        super(context);
        handler = new Handler(Looper.getMainLooper());

        density = getResources().getDisplayMetrics().density;

        this.bannerAd = bannerAd;
        webView = new AdWebView(getContext());

        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "ZPLAYAds");
        webView.setWebViewClient(new BannerWebViewClient());

        listener = new StatusListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                // The exposure listener runs on every change to VISIBLE, while reportImpression
                // ignores every call after the first.
                if (visibility == VISIBLE) {
                    shown = true;
                    reportImpression();

                    if (exposureListener != null) {
                        exposureListener.onExposed();
                    }
                }
            }
        };

        this.bannerListener = bannerListener;
        webView.loadDataWithBaseURL(null, bannerAd.getHtml(), "text/html", "utf-8", null);

        // Sizes use system-wide display metrics; for example at density 3 the default size is 960
        // x 150 px.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float width, height;

        switch (size) {
            case BANNER_728x90:
                width = 728 * metrics.density;
                height = 90 * metrics.density;
                break;
            // Full screen width; height is 90 dp on tablets, 50 dp when the screen is taller than
            // wide, otherwise 32 dp.
            case SMART_BANNER:
                width = metrics.widthPixels;

                if (SystemUtils.isTablet()) {
                    height = 90 * metrics.density;
                } else {
                    if (metrics.heightPixels > metrics.widthPixels) {
                        height = 50 * metrics.density;
                    } else {
                        height = 32 * metrics.density;
                    }
                }
                break;
            default:
                width = 320 * metrics.density;
                height = 50 * metrics.density;
        }

        addView(webView, new FrameLayout.LayoutParams((int) width, (int) height, Gravity.CENTER));
    }

    public void setExposureListener(ExposureListener exposureListener) {
        this.exposureListener = exposureListener;
    }

    public void destroy() {
        // Passing null removes every pending runnable, so listener or download tasks queued by a
        // bridge call but not yet run are dropped.
        handler.removeCallbacksAndMessages(null);
        webView.destroy();

        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }

        exposureListener = null;
    }

    /**
     * Return whether the ad is shown.
     *
     * @return true if the ad is shown.
     */
    public boolean hasShown() {
        return shown;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the touch-up position is kept, since the bridge click that follows is reported with
        // where the finger lifted.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            touchX = ev.getX();
            touchY = ev.getY();
        }

        return super.dispatchTouchEvent(ev);
    }

    @JavascriptInterface
    public void onInstallSelected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bannerListener != null) {
                    bannerListener.onBannerClicked();
                }
            }
        });

        // Track the click position
        trackClickPosition();

        // Start the download or open the app market
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bannerAd.isBuiltinSystem()) {
                    // The download-start trackers fire only when downloadFileTracked returns true;
                    // otherwise the click is reported without an install start.
                    if (SystemUtils.downloadFileTracked(getContext(), bannerAd.getTargetUrl(), bannerAd.getAppName(), bannerAd.getDownloadFinishedTrackers())) {
                        trackInstallStart();
                    }
                } else {
                    SystemUtils.openAppMarket(getContext(), bannerAd.getStorePackages(), bannerAd.getTargetUrl());
                }
            }
        });
    }

    /**
     * Reports the impression of current banner view, only once.
     */
    private void reportImpression() {
        if (exposureTracked) {
            return;
        }

        // Track the impression
        TrackingReporter.report(getContext(), bannerAd.getImpTrackers(), null);

        exposureTracked = true;
    }

    /**
     * Method for reporting the click position.
     */
    private void trackClickPosition() {
        Map<String, String> attrs = new HashMap<>();
        // Pixels are divided by density to report dp, for example touchX 300 px at density 2 gives
        // "150.0".
        attrs.put("click_x", String.valueOf(touchX / density));
        attrs.put("click_y", String.valueOf(touchY / density));

        TrackingReporter.report(getContext(), bannerAd.getClickTrackers(), attrs);
    }

    /**
     * Method for reporting the install action.
     */
    private void trackInstallStart() {
        TrackingReporter.report(getContext(), bannerAd.getDownloadStartTrackers(), null);
    }

    private class BannerWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            if (bannerListener != null) {
                bannerListener.onBannerPrepared(AtmosBannerView.this);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the link itself, so the banner page
            // stays in place.
            SystemUtils.openInBrowser(view.getContext(), url);
            return true;
        }
    }
}
