/*
 * Shows an HTML video ad in a WebView that fills the container, and registers itself with the page
 * as the atmosplay script object so the page can report when a video ends or fails. Visibility
 * changes arrive through the inherited listener field: becoming visible resumes the page's audio
 * and calls the exposure listener, and becoming hidden pauses it. The owner must call startAd()
 * after onPrepared, because page load alone only signals readiness. Start, click, end and failure
 * reports all carry replay_num, the number of plays finished while visible. Listener callbacks are
 * posted to the main thread, and a click either downloads the target or opens the app market.
 */
package com.sytalia.presenter.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sytalia.utils.SystemUtils;
import com.sytalia.utils.Logger;
import com.sytalia.utils.web.AdWebView;
import com.sytalia.constants.StatusCode;
import com.sytalia.entity.HtmlAdInfo;
import com.sytalia.listener.MultiWindowAdListener;
import com.sytalia.net.TrackingReporter;

import java.util.HashMap;

@SuppressLint("ViewConstructor")
public class AtmosWindowAdView extends AdContainer {

    private HtmlAdInfo adInfo;
    private MultiWindowAdListener adListener;
    private WebView webView;
    private Handler mainHandler;
    /**
     * videoStarted and videoFinished start false and turn true after the first callback, so the
     * listener gets false on the first start or finish and true on every repeat.
     */
    private boolean videoStarted;
    private boolean shown;
    private boolean visible = false;
    private boolean videoFinished;
    private boolean hidden = false;
    private boolean impressionReported;
    /**
     * Counts plays that ended while the view was visible; it is sent as replay_num on start,
     * click, end and failure reports.
     */
    private int replayCount;
    private ExposureListener exposureListener;

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public AtmosWindowAdView(Context context,
                             @NonNull HtmlAdInfo adInfo,
                             @NonNull MultiWindowAdListener listener) {
        super(context);

        Logger.log("create AtmosWindowAdView");

        this.adInfo = adInfo;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.webView = new AdWebView(getContext());
        this.webView.getSettings().setJavaScriptEnabled(true);
        replayCount = 0;
        // Makes this object reachable from page scripts as atmosplay, so the page can call
        // videoDidEndPlaying and videoDidFailPlaying.
        this.webView.addJavascriptInterface(this, "atmosplay");
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setScrollContainer(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setWebViewClient(new AdWebViewClient());

        this.adListener = listener;

        this.listener = new StatusListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                Logger.log("visibility:" + visibility);
                if (visibility == View.VISIBLE) {
                    // While hidden is set, becoming visible only updates the flags: audio is not
                    // resumed and the exposure listener is not called.
                    if (hidden) {
                        visible = true;
                        shown = true;
                        return;
                    }
                    visible = true;
                    shown = true;
                    reportImpression();
                    // resumeVideoAudio runs twice on each visible transition: once right away, and
                    // again after 500 ms on Android Q and later or right away on older versions.
                    resumeVideoAudio();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resumeVideoAudio();
                            }
                        },500);
                    } else {
                        resumeVideoAudio();
                    }
                    if (exposureListener != null) {
                        exposureListener.onExposed();
                    }
                } else if (visibility == INVISIBLE || visibility == GONE) {
                    visible = false;
                    pauseVideoAudio();
                    shown = false;
                }
            }
        };

        if (TextUtils.isEmpty(this.adInfo.getCachePath())) {
            Logger.log("load html:");
            this.webView.loadUrl(adInfo.getHtml());
        } else {
            Logger.log("load cachePath:");
            this.webView.loadUrl("file://" + this.adInfo.getCachePath());
        }
        // Unlike the float view, this WebView fills the container; refreshWebViewSize can set
        // fixed dimensions later.
        addView(this.webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public float getWindowWidth() {
        if (adInfo == null) {
            return 0;
        }
        return adInfo.getWidth();
    }

    public float getWindowHeight() {
        if (adInfo == null) {
            return 0;
        }
        return adInfo.getHeight();
    }

    public void refreshWebViewSize(int videoWidth, int videoHeight) {
        ViewGroup.LayoutParams webviewLayoutParams = webView.getLayoutParams();
        webviewLayoutParams.height = videoHeight;
        webviewLayoutParams.width = videoWidth;
        webView.setLayoutParams(webviewLayoutParams);
        requestLayout();
    }

    public void setExposureListener(ExposureListener exposureListener) {
        this.exposureListener = exposureListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            reportClick();
        }
        // Returning false for ACTION_MOVE keeps moves from reaching the WebView, so the page does
        // not scroll or drag; an ACTION_UP still reports a click first.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    int getCurrentReplayCount() {
        return replayCount;
    }

    private void reportImpression() {
        if (impressionReported) {
            return;
        }
        impressionReported = true;
    }

    private void reportVideoStart() {
        HashMap<String, String> params = new HashMap<>(1);
        params.put("replay_num", String.valueOf(getCurrentReplayCount()));
        TrackingReporter.report(getContext(),
                adInfo.getVideoStartPlayingTrackers(), params);
    }

    /**
     * replay_num is read before anything is posted, so it counts the plays finished at the moment
     * of the click.
     */
    private void reportClick() {
        HashMap<String, String> params = new HashMap<>(1);
        params.put("replay_num", String.valueOf(getCurrentReplayCount()));
        TrackingReporter.report(getContext(),
                adInfo.getVideoClickTrackers(), params);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onClicked();
                }
                // When the ad info reports builtin system, the target URL is downloaded under the
                // app name; otherwise the app market is opened with the store package and the
                // target URL.
                if (adInfo.isBuiltinSystem()) {
                    SystemUtils.downloadFileTracked(getContext(),
                            adInfo.getTargetUrl(),
                            adInfo.getAppName(),
                            null);
                } else {
                    SystemUtils.openAppMarket(getContext(),
                            adInfo.getStorePackage(),
                            adInfo.getTargetUrl());
                }
            }
        });
    }

    /**
     * Sends the start trackers, runs the page's startAd() if the WebView exists, then passes the
     * current videoStarted flag to onVideoStart before setting it, so the first call gets false
     * and later calls get true.
     */
    public void startAd() {
        this.reportVideoStart();
        if (this.webView != null) {
            this.webView.loadUrl("javascript:startAd()");
        }
        if (adListener != null) {
            adListener.onVideoStart(videoStarted);
            videoStarted = true;
        }
    }

    public void pauseVideoAudio() {
        this.webView.loadUrl("javascript:pauseVideoAudio()");
    }

    public void resumeVideoAudio() {
        this.webView.loadUrl("javascript:resumeVideoAudio()");
    }

    /**
     * Called from page JavaScript on a WebView thread rather than the UI thread, which is why the
     * listener call is posted to mainHandler.
     */
    @JavascriptInterface
    public void videoDidEndPlaying() {
        Logger.log("videoDidEndPlaying");
        if (!visible) {
            return;
        }
        HashMap<String, String> params = new HashMap<>(1);
        params.put("replay_num", String.valueOf(getCurrentReplayCount()));
        TrackingReporter.report(getContext(),
                adInfo.getVideoEndedPlayingTrackers(), params);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onVideoFinished(videoFinished);
                    videoFinished = true;
                }
            }
        });
        // The count goes up after the end report, so the first end reports replay_num 0 and the
        // next start reports 1.
        replayCount++;
    }

    /**
     * Failures are reported whether or not the view is visible, and reach the owner as
     * onPreparedFailed with the VIDEO_DID_FAILE_PLAYING_ERROR code and its string.
     */
    @JavascriptInterface
    public void videoDidFailPlaying() {
        Logger.log("videoDidFailPlaying");
        HashMap<String, String> params = new HashMap<>(1);
        params.put("replay_num", String.valueOf(getCurrentReplayCount()));
        TrackingReporter.report(getContext(),
                adInfo.getVideoDidFailLoadingTrackers(), params);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onPreparedFailed(StatusCode.VIDEO_DID_FAILE_PLAYING_ERROR.code,
                            StatusCode.VIDEO_DID_FAILE_PLAYING_ERROR.toString());
                }
            }
        });
    }

    public void setHasHidden(boolean hide) {
        hidden = hide;
    }

    /**
     * Removing callbacks also cancels a pending delayed audio resume; the view leaves its parent
     * before its WebView is destroyed, and shown is left as it was.
     */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        webView.clearCache(false);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        webView.destroy();
        exposureListener = null;
    }

    public void removeViewForParent() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public boolean hasShown() {
        return shown;
    }

    public interface ExposureListener {
        public void onExposed();
    }

    /**
     * Page load only signals onPrepared, without running startAd(); returning true from
     * shouldOverrideUrlLoading blocks navigation inside the page.
     */
    private class AdWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (adListener != null) {
                adListener.onPrepared(AtmosWindowAdView.this);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    }

}
