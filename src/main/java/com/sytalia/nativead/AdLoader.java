/*
 * Builds a native-ad request url for one slot and queues it. On success it passes the parsed
 * config to the subclass hooks, and then hands the built ad to the listener. Every failure along
 * the way reaches the listener as a StatusCode's code and message. Subclasses supply onAdLoaded
 * and buildAd, and the constructor also initializes SytaLia for the app id.
 */
package com.sytalia.nativead;

import android.content.Context;
import android.text.TextUtils;

import com.sytalia.SytaLia;
import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdConfig;
import com.sytalia.entity.AdType;
import com.sytalia.net.RequestManager;
import com.sytalia.net.request.NativeAdRequest;
import com.sytalia.network.AdError;
import com.sytalia.network.ResponseCallbacks;
import com.sytalia.utils.AdRequestFactory;

import java.lang.ref.WeakReference;

/**
 * Loads a native ad of a slot and hands it to the {@link NativeAdLoadListener}.
 */
public abstract class AdLoader {
    /**
     * Held weakly so a pending loader does not keep the activity alive; once the context is gone,
     * loadAd reports CONTEXT_UNINITIALIZED (5001).
     */
    protected WeakReference<Context> contextRef;
    protected SytaLia adManager;

    private final String appId;
    private final String slotId;
    /**
     * Optional and read on each loadAd call, so a change affects only loads started afterwards.
     */
    private String channelId;
    /**
     * May stay null; then every success and failure is dropped silently.
     */
    private NativeAdLoadListener loadListener;

    /**
     * @param context activity context
     * @param appId   app id
     * @param slotId  slot id
     */
    public AdLoader(Context context, String appId, String slotId) {
        this.contextRef = new WeakReference<>(context);
        this.appId = appId;
        this.slotId = slotId;
        this.adManager = SytaLia.initialize(context, appId);
    }

    public void setNativeAdLoadListener(NativeAdLoadListener listener) {
        this.loadListener = listener;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void loadAd() {
        Context context = contextRef.get();
        if (context == null) {
            reportFailure(StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }

        String url = RequestManager.buildUrl(new AdRequestFactory.AdRequestBuilder(context, appId, slotId)
                .setAdType(AdType.NATIVE)
                .setTrigger("user")
                .setChannelId(channelId)
                .build());
        // An empty or null url is reported as REQUEST_PARAMS_ERROR (5006), and no request is
        // queued.
        if (TextUtils.isEmpty(url)) {
            reportFailure(StatusCode.REQUEST_PARAMS_ERROR);
            return;
        }

        NativeAdRequest request = new NativeAdRequest(url, new ResponseCallbacks.ResponseListener<AdConfig>() {
            @Override
            public void onResponse(AdConfig adConfig) {
                // onAdLoaded runs on every response, even when buildAd then returns null and
                // nothing reaches the listener.
                onAdLoaded(adConfig);
                NativeAd nativeAd = buildAd(adConfig);
                if (nativeAd != null && loadListener != null) {
                    loadListener.onNativeAdLoaded(nativeAd);
                }
            }
        }, new ResponseCallbacks.ErrorListener() {
            @Override
            public void onErrorResponse(AdError error) {
                // An error built without a StatusCode carries UNKNOWN, so the listener gets 5000
                // and "unknown error".
                reportFailure(error.statusCode);
            }
        });
        RequestManager.getRequestQueue(context).add(request);
    }

    /**
     * Called with the loaded ad config, before {@link #buildAd(AdConfig)}.
     */
    protected abstract void onAdLoaded(AdConfig adConfig);

    /**
     * @return the ad to hand to the listener, or null when the ad was refused (and reported)
     */
    protected abstract NativeAd buildAd(AdConfig adConfig);

    /**
     * Does nothing without a listener; otherwise NETWORK_ERROR, for example, arrives as (5002,
     * "network error").
     */
    protected void reportFailure(StatusCode statusCode) {
        if (loadListener == null) {
            return;
        }
        loadListener.onNativeAdFailed(statusCode.code, statusCode.toString());
    }
}
