/*
 * Hosts an ad's HTML in a WebView and sizes itself from a width-to-height ratio. The page talks
 * back through a JavaScript object named native, whose methods post to the main thread to set
 * playState and forward ready and click events to the NativeItemActionListener. play() calls the
 * page's PLAY() only after the page has signalled it can play.
 */
package com.sytalia.nativead;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sytalia.listener.NativeItemActionListener;
import com.sytalia.utils.Logger;
import com.sytalia.utils.web.AdWebView;

public class NativeAdExpressView extends FrameLayout {
    private WebView webView;
    private NativeItemActionListener itemActionListener;
    private Handler handler;
    /**
     * -1 means not ready (the initial state, or after nativeLoadFail), 0 means the page reported
     * it can play, and 1 means play() has run; canPlay is true only at 0.
     */
    private int playState = -1;
    /**
     * Stays 0 until set, and onMeasure treats any value under 0.001 as no ratio.
     */
    private float widthHeightRatio;

    public NativeAdExpressView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public NativeAdExpressView(Context context, AttributeSet attrs) {
        super(context, attrs);


        // JavascriptInterface methods run on a WebView background thread, so the bridge posts its
        // work through this main-thread handler before touching state or listeners.
        handler = new Handler(Looper.getMainLooper());

        webView = new AdWebView(context);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        addView(webView);

        webView.getSettings().setJavaScriptEnabled(true);

        // setMediaPlaybackRequiresUserGesture exists from API 17; turning it off lets PLAY() start
        // media without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        addBridge(new JsBridge());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true keeps the WebView from following link navigations, and nothing
                // else is done with them.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });
    }

    public void setWidthHeightRatio(float widthHeightRatio) {
        this.widthHeightRatio = widthHeightRatio;
        // Requests layout so onMeasure recomputes the height with the new ratio.
        requestLayout();
    }

    public void loadData(String html) {
        webView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addBridge(Object jsBridge) {
        webView.addJavascriptInterface(jsBridge, "native");
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (widthHeightRatio - 0.001 < 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The height is the width divided by the ratio, measured exactly: 1080 wide at a ratio of
        // 1.5 gives 720.
        int heightSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) / widthHeightRatio), MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightSpec);
    }

    public void setNativeItemActionListener(NativeItemActionListener nativeItemActionListener) {
        this.itemActionListener = nativeItemActionListener;
    }

    private void notifyReady() {
        if (itemActionListener == null) {
            Logger.log("internal error, do not setting an available item action listener");
            return;
        }

        itemActionListener.onReady();
    }

    /**
     * Moves playState from 0 to 1, so a second call without a new nativeCanPlay only logs.
     */
    public void play() {
        if (canPlay()) {
            playWithoutCheck();
            playState = 1;
        } else {
            Logger.log("ad was not prepared.");
        }
    }

    public void playWithoutCheck() {
        // Calls the page's PLAY() through a javascript: URL without checking or changing
        // playState.
        webView.loadUrl("javascript:PLAY()");
    }

    public boolean canPlay() {
        return playState == 0;
    }

    /**
     * The click notifications pass the WebView, not this container, as the ad view.
     */
    private void notifyVideoClicked() {
        itemActionListener.onVideoClicked(webView);
    }

    private void notifyButtonClicked() {
        itemActionListener.onButtonClicked(webView);
    }

    private void notifyCoverClicked() {
        itemActionListener.onCoverImageClicked(webView);
    }

    private class JsBridge {
        @JavascriptInterface
        public void nativeCanPlay() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The ready state is set before the listener hears onReady, so canPlay is
                    // already true inside that callback.
                    playState = 0;
                    notifyReady();
                }
            });
        }

        @JavascriptInterface
        public void nativeLoadFail() {
            Logger.log("nativeLoadFail: ");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playState = -1;
                }
            });
        }

        @JavascriptInterface
        public void nativeVideoDidClick() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyVideoClicked();
                }
            });
        }

        @JavascriptInterface
        public void nativeButtonClick() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyButtonClicked();
                }
            });
        }

        @JavascriptInterface
        public void nativeCoverImageDidClick() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyCoverClicked();
                }
            });
        }
    }
}
