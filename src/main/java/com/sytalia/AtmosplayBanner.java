/*
 * Loads banner ads and, when the server gives a refresh rate, reloads them on a timer. Every load
 * goes through a main-looper Handler: loadAd posts a message, and handleMessage calls
 * requestBannerAd, which either re-reports a view that has not been shown yet or queues a network
 * request. A successful response saves the refresh rate and builds a new AtmosBannerView. Once
 * that view is prepared it is added to the container and the previous view is destroyed, and each
 * exposure schedules the next load. A failure saves a fallback interval and schedules a retry if
 * that interval is positive.
 */
package com.sytalia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdConfig;
import com.sytalia.entity.AdType;
import com.sytalia.entity.BannerSize;
import com.sytalia.network.AdError;
import com.sytalia.network.RequestQueue;
import com.sytalia.network.ResponseCallbacks.ErrorListener;
import com.sytalia.network.ResponseCallbacks.ResponseListener;
import com.sytalia.listener.BannerListener;
import com.sytalia.net.RequestManager;
import com.sytalia.net.request.AtmosplayAdRequest;
import com.sytalia.presenter.widget.AtmosBannerView;
import com.sytalia.utils.AdCacheManager;
import com.sytalia.utils.AdRequestFactory;
import com.sytalia.utils.SystemUtils;
import com.sytalia.utils.init.SdkInitializer;

public class AtmosplayBanner {

    private ViewGroup bannerContainer;
    /**
     * bannerView is the newest view built; previousBannerView keeps the one it replaces so the old
     * ad stays up until the new one is prepared.
     */
    private AtmosBannerView bannerView, previousBannerView;
    private Context context;
    /**
     * The interval saved in this store decides whether a reload is scheduled and after how many
     * milliseconds.
     */
    private AdCacheManager adConfigStore;
    private String appId;
    private String adUnitId;
    private BannerSize bannerSize;
    private String channelId;
    private BannerListener bannerListener;
    private RequestQueue requestQueue;

    public AtmosplayBanner(Context context, String appId, String slot) {
        this(context, appId, slot, BannerSize.BANNER_320x50, null);
    }

    /**
     * container may be null; prepared views are then only handed to the listener and never added
     * to a layout.
     */
    public AtmosplayBanner(Context context, String appId, String slot, BannerSize bannerSize, ViewGroup container) {
        this.context = context;
        this.appId = appId;
        this.adUnitId = slot;
        this.bannerSize = bannerSize;
        this.bannerContainer = container;
        this.requestQueue = RequestManager.getRequestQueue(context.getApplicationContext());
        adConfigStore = AdCacheManager.getInstance(context);
        SdkInitializer.initialize(context);
    }

    /**
     * load a new banner ad
     **/
    public void loadAd() {
       // Even a zero delay goes through the Handler, so the request runs on the main looper and
       // any pending timed reload is dropped.
       scheduleLoad(0);
    }

    /**
     * construct a banner ad request and then send it to ad server
     **/
    private void requestBannerAd() {
        // A view that is built but not yet shown is reported again instead of being fetched anew,
        // so repeated loadAd calls before display send no extra requests.
        if (bannerView != null && !bannerView.hasShown()) {
            if (bannerListener != null) {
                bannerListener.onBannerPrepared(bannerView);
            }
            return;
        }
        if (SytaLiaSettings.isCheckPermission)
        SystemUtils.requestPermissions(context);
        AdRequestFactory.RequestType adRequest = new AdRequestFactory.AdRequestBuilder(context, appId, adUnitId)
                .setAdType(AdType.BANNER)
                .setBannerSize(bannerSize)
                .setTrigger("user")
                .setChannelId(channelId)
                .build();

        // An empty URL fails with REQUEST_PARAMS_ERROR, which also schedules a retry after the
        // default interval.
        String requestUrl = RequestManager.buildUrl(adRequest);
        if (TextUtils.isEmpty(requestUrl)) {
            notifyLoadFailed(StatusCode.REQUEST_PARAMS_ERROR);
            return;
        }

        AtmosplayAdRequest atmosplayAdRequest = new AtmosplayAdRequest(requestUrl,
                new ResponseListener<AdConfig>() {
                    @Override
                    public void onResponse(AdConfig adConfig) {
                        // The rate is saved before the view is built, so this ad's exposures use
                        // it; a value of zero or less turns auto refresh off.
                        adConfigStore.saveInterval(adConfig.getBannerAd().getRefreshRate());
                        createBannerView(adConfig);
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AdError error) {
                        notifyLoadFailed(error.statusCode);
                    }
                });
        // The tag lets destroy cancel every in-flight request of this banner with cancelAll(this).
        atmosplayAdRequest.setTag(this);
        requestQueue.add(atmosplayAdRequest);
    }

    private void createBannerView(AdConfig adConfig) {
        previousBannerView = bannerView;
        bannerView = new AtmosBannerView(context, adConfig.getBannerAd(), bannerSize,
                new BannerListener() {
                    @Override
                    public void onBannerPrepared(AtmosBannerView adView) {
                        if (bannerContainer != null) {
                            bannerContainer.addView(adView);
                        }
                        if (bannerListener != null) {
                            bannerListener.onBannerPrepared(adView);
                        }

                        // The old view is destroyed only after the new one is added and reported,
                        // so the slot is never left empty between ads.
                        if (previousBannerView != null) {
                            previousBannerView.destroy();
                        }
                    }

                    @Override
                    public void onBannerPreparedFailed(int errorCode, String message) {
                        if (bannerListener != null) {
                            bannerListener.onBannerPreparedFailed(errorCode, message);
                        }
                    }

                    @Override
                    public void onBannerClicked() {
                        if (bannerListener != null) {
                            bannerListener.onBannerClicked();
                        }
                    }
                });

        // Each exposure schedules the next load; with a saved interval of 30000, the next request
        // starts 30 s after exposure.
        bannerView.setExposureListener(new AtmosBannerView.ExposureListener() {
            @Override
            public void onExposed() {
                if (hasRefreshInterval()) {
                    scheduleLoad(adConfigStore.getSavedInterval());
                }
            }
        });
    }

    private boolean hasRefreshInterval() {
        return adConfigStore.getSavedInterval() > 0;
    }

    /**
     * A null code is treated as UNKNOWN. PRELOAD_NO_AD saves the no-content interval and any other
     * code saves the default one, replacing the last ad's refresh rate until a later success saves
     * a new rate.
     */
    private void notifyLoadFailed(StatusCode error) {
        if (error == null) {
            error = StatusCode.UNKNOWN;
        }
        if (bannerListener != null) {
            bannerListener.onBannerPreparedFailed(error.code, error.toString());
        }
        if (error == StatusCode.PRELOAD_NO_AD) { // no ad
            adConfigStore.saveInterval(adConfigStore.getNoContentInterval());
        } else {
            adConfigStore.saveInterval(adConfigStore.getDefaultInterval());
        }

        if (hasRefreshInterval())
            scheduleLoad(adConfigStore.getSavedInterval());
    }

    private void scheduleLoad(long delayMillis) {
        // Clearing pending messages first leaves only the latest delay, so overlapping schedules
        // collapse into one request.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(0, delayMillis);
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The only message used is what == 0, sent by scheduleLoad.
            if (msg.what == 0) {
                requestBannerAd();
            }
        }
    };

    /**
     * Takes effect on the next request and the next view built; the current view keeps its size.
     */
    public void setBannerSize(BannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    public void setBannerContainer(ViewGroup container) {
        this.bannerContainer = container;
    }

    public void setBannerListener(BannerListener listener) {
        this.bannerListener = listener;
    }

    public void setChannelId(String channel) {
        this.channelId = channel;
    }

    /**
     * Stops the reload timer and pending requests before destroying the current view, so no new
     * view is built after destroy.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        requestQueue.cancelAll(this);
        if (bannerView != null) {
            bannerView.destroy();
        }
    }

}
