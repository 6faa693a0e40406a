/*
 * A process-wide singleton that connects the host app to the ad machinery. initialize builds it
 * once, setting up storage, the request queue, the cache manager and the SDK; later calls only
 * replace the context and key. preload checks the cache for a loaded or loading slot before it
 * caches a new slot and queues a network request, whose response or error becomes a preload event.
 * presentAd looks up a ready slot and launches the ad activity with that slot's id. Listeners are
 * registered per ad unit id with AdResourceManager, which receives all status events. getInstance
 * returns null until initialize has run.
 */
package com.sytalia;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.sytalia.constants.StatusCode;
import com.sytalia.network.AdError;
import com.sytalia.network.ResponseCallbacks;
import com.sytalia.entity.AdCache;
import com.sytalia.entity.AdConfig;
import com.sytalia.entity.AdResponseParser;
import com.sytalia.entity.AdSlot;
import com.sytalia.entity.AdType;
import com.sytalia.listener.AtmosplayAdListener;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.net.RequestManager;
import com.sytalia.net.TrackingReporter;
import com.sytalia.net.request.AtmosplayAdRequest;
import com.sytalia.presenter.AtmosplayAdActivity;
import com.sytalia.utils.AdCacheManager;
import com.sytalia.utils.AdRequestFactory;
import com.sytalia.utils.HashUtil;
import com.sytalia.utils.Logger;
import com.sytalia.utils.StorageManager;
import com.sytalia.utils.SystemUtils;
import com.sytalia.utils.init.SdkInitializer;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * <p> 控制调度类，负责数据的对外交换 </p>
 */
public class SytaLia {
    private static final String TAG = "SytaLia";

    /**
     * Set only by initialize.
     */
    private static SytaLia instance;

    /**
     * Held weakly, so the singleton does not keep the context alive; get() may return null, and
     * preload and presentAd check for that.
     */
    @NonNull
    private WeakReference<Context> contextRef;
    /**
     * Sent with every ad request; initialize replaces it only when given a non-empty key.
     */
    private String appKey;
    /**
     * Null until setChannel is called, and then passed as the channel id on each request.
     */
    private String channel;

    public static SytaLia getInstance() {
        return instance;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The constructor's
     * setup runs once. Each later call swaps in the new context and, if it is non-empty, the new
     * key; an empty key keeps the earlier one.
     */
    public static synchronized SytaLia initialize(Context context, String appKey) {
        Logger.info(TAG, "version: 3.1.0");

        if (instance == null) {
            instance = new SytaLia(context, appKey);
        }
        instance.contextRef = new WeakReference<>(context);
        if (!TextUtils.isEmpty(appKey))
            instance.appKey = appKey;
        return instance;
    }

    /**
     * Hide the initialization method, get Instance through @getInstance
     */
    private SytaLia(Context context, String appKey) {
        this.contextRef = new WeakReference<>(context);
        this.appKey = appKey;

        // Storage is rooted at the app's internal files directory.
        StorageManager.getInstance(context.getFilesDir().getPath()).init();

        /* Initialize request manager and its RequestQueue */
        RequestManager.getRequestQueue(context);

        // Creates the cache manager with a real context here, while handlePreloadError later calls
        // getInstance(null).
        AdCacheManager.getInstance(context);

        SdkInitializer.initialize(context);
    }

    /**
     * Applies only to requests built after this call, because requestPreload builds the URL before
     * it queues the request.
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * preload ad resources
     *
     * @param adUnitId    ad unit id
     * @param callback    listener
     * @param trigger     request trigger
     * @param adType      ad type
     */
    void preload(String adUnitId, @Nullable AtmosplayAdLoadListener callback, String trigger, AdType adType) {
        Context context = this.contextRef.get();
        if (SytaLiaSettings.isCheckPermission) {
            SystemUtils.requestPermissions(context);
        }

        // add listener
        if (callback != null) {
            AdResourceManager.getInstance().registerLoadListener(adUnitId, callback);
        }

        // Without a context no request can be built; the failure id is formed with appendUid, the
        // same way requestPreload forms new slot ids.
        if (context == null) {
            AdResourceManager.getInstance().postPreloadEvent(AdSlot.appendUid(adUnitId), StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }

        // notifies the listener directly if ad is loaded
        AdSlot loadedAd = AdCache.getInstance().findLoadedAd(adUnitId);
        // A finished slot short-circuits with PRELOAD_FINISHED under that slot's own id, not a new
        // one.
        if (loadedAd != null) {
            AdResourceManager.getInstance().postPreloadEvent(loadedAd.getId(), StatusCode.PRELOAD_FINISHED);
            return;
        }

        // return if ad is loading
        AdSlot loadingAd = AdCache.getInstance().findLoadingAd(adUnitId);
        // A request already in flight for this unit will post its own event, so a second request
        // is not started.
        if (loadingAd != null) {
            Log.i(TAG, "ad is loading, wait some seconds please.");
            return;
        }

        requestPreload(context, adUnitId, trigger, adType);

        // In tracking debug mode, tracking types are cleared after each new request is queued.
        if (TrackingReporter.debugEnabled) {
            AdCacheManager.getInstance(context).clearTrackingTypes();
        }
    }

    /**
     * Puts the new slot in the cache before building the URL, then queues the request; both
     * callbacks capture the slot and report against its id.
     */
    private void requestPreload(Context context, String adUnitId, String trigger, AdType adType) {
        final AdSlot adSlot = new AdSlot(AdSlot.appendUid(adUnitId), adType);
        AdCache.getInstance().putAd(adSlot);

        String url = RequestManager.buildUrl(new AdRequestFactory.AdRequestBuilder(context, appKey, adUnitId)
                .setAdType(adType)
                .setTrigger(trigger)
                .setChannelId(channel)
                .build());
        // An empty URL means the request could not be formed, so the failure is posted under the
        // new slot id and nothing is queued.
        if (TextUtils.isEmpty(url)) {
            AdResourceManager.getInstance().postPreloadEvent(adSlot.getId(), StatusCode.REQUEST_ERROR);
            return;
        }

        // request started
        adSlot.setStatus(16);
        AtmosplayAdRequest atmosplayAdRequest = new AtmosplayAdRequest(url, new ResponseCallbacks.ResponseListener<AdConfig>() {
            @Override
            public void onResponse(AdConfig adConfig) {
                // The payload is attached before the event is posted, so listeners reacting to
                // PRELOAD_PAYLOAD_SUCCESS find the data already on the slot.
                adSlot.setAdData(adConfig);
                AdResourceManager.getInstance().postPreloadEvent(adSlot.getId(), StatusCode.PRELOAD_PAYLOAD_SUCCESS);
            }
        }, new ResponseCallbacks.ErrorListener() {
            @Override
            public void onErrorResponse(final AdError error) {
                handlePreloadError(error, adSlot.getId());
            }
        });
        RequestManager.getRequestQueue(context).add(atmosplayAdRequest);
    }

    /**
     * A no-ad error sends the cache manager's no-content interval to setMaxCacheSize, and any
     * other error sends the default interval. Every branch posts the error's own status code; only
     * the log line differs.
     */
    private void handlePreloadError(AdError error, String adId) {
        if (error.statusCode == StatusCode.PRELOAD_NO_AD) {
            AdResourceManager.getInstance().setMaxCacheSize(AdCacheManager.getInstance(null).getNoContentInterval());
            AdResourceManager.getInstance().postPreloadEvent(adId, StatusCode.PRELOAD_NO_AD);
            Log.d(TAG, "no SytaLia's ad");
        } else {
            AdResourceManager.getInstance().setMaxCacheSize(AdCacheManager.getInstance(null).getDefaultInterval());
            if (error.statusCode == StatusCode.REQUEST_PARAMS_ERROR) {
                Log.d(TAG, "request parameters error.");
                AdResourceManager.getInstance().postPreloadEvent(adId, StatusCode.REQUEST_PARAMS_ERROR);
            } else {
                Logger.warn(TAG, "request payload has unknown error.");
                AdResourceManager.getInstance().postPreloadEvent(adId, error.statusCode);
            }
        }
    }

    /**
     * present ad
     *
     * @param adUnitId ad unit id
     */
    public void presentAd(String adUnitId, AtmosplayAdListener listener) {
        // Unlike preload, a missing context is only logged, and no listener is registered or
        // notified.
        final Context context = contextRef.get();
        if (null == context) {
            Log.e(TAG, "presentAtmosplayAd: ", new IllegalArgumentException("context is null"));
            return;
        }

        // add listener
        if (listener != null) {
            AdResourceManager.getInstance().registerListener(adUnitId, listener);
        }

        // The offline check runs before the cache lookup, and its error goes straight to this
        // call's listener rather than through AdResourceManager.
        if (!SystemUtils.isNetworkConnected(context)) {
            if (listener != null)
                listener.onAdsError(StatusCode.NETWORK_ERROR.code, StatusCode.NETWORK_ERROR.toString());
            else
                Log.i(TAG, "presentAtmosplayAd: network error");
            return;
        }

        // finds the specified ad, If not, notify listeners
        AdSlot adSlot = AdCache.getInstance().findReadyAd(adUnitId);
        // With no ready slot, the event uses a freshly appended id, the same form preload uses for
        // new slots.
        if (adSlot == null) {
            AdResourceManager.getInstance().postPresentEvent(AdSlot.appendUid(adUnitId),
                    StatusCode.PRESENT_ERROR_NOT_PRELOADED);
            return;
        }

        AtmosplayAdActivity.launch(context, adSlot.getId());
    }

    /**
     * Ad is ready
     *
     * @return whether the ad is ready for presenting.
     */
    public boolean isAdReady(String adUnitId) {
        // Uses the same lookup as presentAd, so true means presentAd would find a slot if the
        // network is up.
        return AdCache.getInstance().findReadyAd(adUnitId) != null;
    }

    /**
     * set the ad video has sound
     */
    public void setAudioEnabled(boolean isEnabled) {
        AdResourceManager.getInstance().setAudio(isEnabled);
    }

    /**
     * set the ad video is autoplay
     */
    void setVideoAutoPlay(boolean autoPlay) {
        AdResourceManager.getInstance().setAutoPlay(autoPlay);
    }

    /**
     * Builds a CUSTOM slot straight from a JSON payload without any network request. Its uid is
     * the hash of the callback's hash code, so all calls with a null callback share one fixed uid.
     */
    public void preloadFromJson(JSONObject json, AtmosplayAdLoadListener callback) {
        final AdResponseParser parser = new AdResponseParser(json);
        final AdConfig adConfig = parser.parse();
        if (adConfig == null) {
            if (callback != null)
                callback.onLoadFailed(StatusCode.PRELOAD_NO_AD.code,
                        StatusCode.PRELOAD_NO_AD.name());
            return;
        }

        String uid = callback == null ?
                HashUtil.hash("middle-transfer") :
                HashUtil.hash(String.valueOf(callback.hashCode()));
        AdSlot adSlot = new AdSlot(uid, AdType.CUSTOM);
        adSlot.setAdData(adConfig);
        AdCache.getInstance().putAd(adSlot);

        // Registered under the raw uid, which is the same value used as the slot id here.
        AdResourceManager.getInstance().registerLoadListener(uid, callback);
        AdResourceManager.getInstance().postPreloadEvent(adSlot.getId(), StatusCode.PRELOAD_BATE_TEST);
    }

    /**
     * Does the same direct caching for native ads, but the id goes through appendUid and no
     * listener is registered here.
     */
    void preloadNative(String uid, AdConfig adConfig) {
        AdSlot adSlot = new AdSlot(AdSlot.appendUid(uid), AdType.NATIVE);
        adSlot.setAdData(adConfig);
        AdCache.getInstance().putAd(adSlot);
        AdResourceManager.getInstance().postPreloadEvent(adSlot.getId(), StatusCode.PRELOAD_BATE_TEST);
    }
}
