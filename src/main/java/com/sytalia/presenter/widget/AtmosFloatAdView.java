/*
 * Shows a float-button ad in a transparent WebView inside an AdContainer. It loads the ad's local
 * file when one exists, otherwise its remote URL, and sizes the page from the width and the ad's
 * aspect ratio. When the page finishes loading, it runs the page's startAd() and tells the owner
 * through onPrepared. Visibility changes come through the inherited listener field: the first
 * visible transition sends the present trackers once and calls the exposure listener, unless
 * setHasHidden(true) suppressed it. Each touch release sends click trackers and posts onClicked on
 * the main thread.
 */
package com.sytalia.presenter.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sytalia.utils.web.AdWebView;
import com.sytalia.entity.FloatButton;
import com.sytalia.listener.MultiFloatAdListener;
import com.sytalia.net.TrackingReporter;

@SuppressLint("ViewConstructor")
public class AtmosFloatAdView extends AdContainer {

    private FloatButton adInfo;
    private MultiFloatAdListener adListener;
    private WebView webView;
    private Handler mainHandler;
    /**
     * While hasHidden is true, becoming visible only marks the view shown; no impression is sent
     * and the exposure listener is not called.
     */
    private boolean hasHidden = false;
    private boolean shown;
    /**
     * Makes the present trackers go out at most once per view, however often the view becomes
     * visible again.
     */
    private boolean impressionReported;

    public void setExposureListener(ExposureListener exposureListener) {
        this.exposureListener = exposureListener;
    }

    private ExposureListener exposureListener;

    /**
     * Height is width divided by the aspect ratio, truncated to int; for example, width 300 at
     * ratio 1.5 gives 200.
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public AtmosFloatAdView(Context context,
                            @NonNull FloatButton adInfo,
                            int width,
                            @NonNull MultiFloatAdListener listener) {
        super(context);
        this.adInfo = adInfo;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.webView = new AdWebView(getContext());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setWebViewClient(new AdWebViewClient());
        // Assigns the listener field inherited from AdContainer, which is how visibility changes
        // reach this view.
        this.listener = new StatusListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                if (visibility == View.VISIBLE) {
                    if (hasHidden) {
                        shown = true;
                        return;
                    }
                    shown = true;
                    reportImpression();
                    if (exposureListener != null) {
                        exposureListener.onExposed();
                    }
                }
                if (visibility == View.INVISIBLE || visibility == View.GONE) {
                    shown = false;
                }
            }
        };
        adListener = listener;
        if (TextUtils.isEmpty(this.adInfo.getLocalPath())) {
            this.webView.loadUrl(this.adInfo.getUrl());
        } else {
            this.webView.loadUrl("file://" + this.adInfo.getLocalPath());
        }
        int height = (int) (width / adInfo.getAspectRatio());
        addView(this.webView, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every ACTION_UP counts as a click, including the end of a drag, and the event is still
        // passed on to the children.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            reportClick();
        }
        return super.dispatchTouchEvent(event);
    }

    public void refreshWebViewSize(int width, int height) {
        ViewGroup.LayoutParams webviewLayoutParams = webView.getLayoutParams();
        webviewLayoutParams.height = height;
        webviewLayoutParams.width = width;
        webView.setLayoutParams(webviewLayoutParams);
        requestLayout();
    }

    private void reportImpression() {
        if (impressionReported) {
            return;
        }
        TrackingReporter.report(getContext(),
                adInfo.getPresentTrackers(), null);
        impressionReported = true;
    }

    private void reportClick() {
        TrackingReporter.report(getContext(),
                adInfo.getClickTrackers(), null);
        // onClicked is posted to the main looper so it runs on the UI thread, whichever thread
        // dispatched the touch.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onClicked();
                }
            }
        });
    }

    public float getRatio() {
        if (adInfo == null) {
            return 0;
        }
        return adInfo.getAspectRatio();
    }

    public void removeViewForParent() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public void setHasHidden(boolean hide) {
        hasHidden = hide;
    }

    public boolean hasShown() {
        return shown;
    }

    /**
     * Pending posts are dropped first so no onClicked fires after teardown; the view leaves its
     * parent before its WebView is destroyed.
     */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        webView.clearCache(false);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        webView.destroy();
        shown = false;
        exposureListener = null;
    }

    public interface ExposureListener {
        public void onExposed();
    }

    private class AdWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (adListener != null) {
                // The page's startAd() runs once loading finishes, and only then does the owner
                // get onPrepared; without an adListener neither happens.
                view.loadUrl("javascript:startAd()");
                adListener.onPrepared(AtmosFloatAdView.this);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from following any navigation started inside the
            // page.
            return true;
        }
    }
}
