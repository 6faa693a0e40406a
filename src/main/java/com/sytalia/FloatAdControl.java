/*
 * Controls a process-wide float button ad that opens a full-screen ad when tapped. initInstance
 * creates the single instance, and getInstance returns null until it has run. preloadAd and
 * requestPreload register an AdTracker in AdCache and fetch its entity, and every result reaches
 * listeners through AdEventDispatcher under the tracker id. presentFloatAd builds an
 * AtmosFloatAdView from the preloaded entity and adds it to the activity once prepared. A tap
 * calls presentAd, which launches AtmosplayAdActivity for the tracker and destroys the float view
 * when that ad closes.
 */
package com.sytalia;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.sytalia.net.AdEventReporter;
import com.sytalia.net.NetworkManager;
import com.sytalia.net.request.JsonRequest;
import com.sytalia.utils.AdLinkOpener;
import com.sytalia.utils.AdLogger;
import com.sytalia.utils.ConfigManager;
import com.sytalia.utils.StorageManager;
import com.sytalia.utils.init.SdkInitializer;
import com.sytalia.utils.request.RequestBuilder;
import com.sytalia.constants.StatusCode;
import com.sytalia.http.AdError;
import com.sytalia.http.Callbacks;
import com.sytalia.entity.AdCache;
import com.sytalia.entity.AdEntity;
import com.sytalia.entity.AdFormat;
import com.sytalia.entity.AdTracker;
import com.sytalia.listener.AtmosplayAdListener;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.listener.FloatAdListener;
import com.sytalia.listener.MultiFloatAdListener;
import com.sytalia.presenter.AtmosplayAdActivity;
import com.sytalia.presenter.widget.AtmosFloatAdView;

import java.lang.ref.WeakReference;

public class FloatAdControl {

    /**
     * Set only by initInstance; stays for the life of the process, since destroy clears just the
     * view.
     */
    private static FloatAdControl instance;
    @NonNull
    private WeakReference<Context> contextRef;
    private String appId;
    private int width;
    private int leftMargin;
    private int topMargin;
    private AtmosFloatAdView floatAdView;
    private String channelId;
    private FloatAdListener floatAdListener;

    public static FloatAdControl getInstance() {
        return instance;
    }

    /**
     * Synchronized so concurrent first calls create one instance. Later calls still replace the
     * context and, when the id is non-empty, the app id, so the latest caller's context is used.
     */
    public static synchronized FloatAdControl initInstance(Context context, String appId) {
        AdLogger.info("AtmosplayFloatAdControl", "version: 3.1.0");
        if (FloatAdControl.instance == null) {
            FloatAdControl.instance = new FloatAdControl(context, appId);
        }

        FloatAdControl.instance.contextRef = new WeakReference<>(context);
        if (!TextUtils.isEmpty(appId)) {
            FloatAdControl.instance.appId = appId;
        }

        return FloatAdControl.instance;
    }

    /**
     * Prepares storage, the network queue, the config manager and the SDK once; later initInstance
     * calls do not repeat this.
     */
    private FloatAdControl(Context context, String appId) {
        contextRef = new WeakReference<>(context);
        this.appId = appId;
        StorageManager.forPath(context.getFilesDir().getPath()).prepareCache();
        NetworkManager.getInstance(context);
        ConfigManager.getInstance(context);
        SdkInitializer.initialize(context);
    }

    /**
     * Stores geometry read by presentFloatAd's onPrepared and by updatePointAndWidth.
     */
    void setPointAndWidth(int leftMargin, int topMargin, int width) {
        this.width = width;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    void updatePointAndWidth(Activity activity, int leftMargin, int topMargin, int width) {
        this.width = width;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        if (floatAdView == null) {
            AdLogger.warn("AtmosplayFloatAdControl", "update PointAndWidth error,floatAd view is null");
            return;
        }
        if (floatAdView.hasShown()) {
            // Height follows the view's ratio, e.g. width 300 and ratio 1.5 give 200; the view is
            // removed and added again to the given activity.
            int height = (int) (width / floatAdView.getRatio());
            floatAdView.removeViewForParent();
            floatAdView.refreshWebViewSize(width, height);
            // 新的比例和宽度
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            floatAdView.setLayoutParams(params);
            activity.addContentView(floatAdView, params);
        }
    }

    void preloadAd(final String adUnitId, @Nullable AtmosplayAdLoadListener listener, final String trigger, final AdFormat format) {
        final Context context = contextRef.get();
        if (SytaLiaSettings.isCheckPermission) {
            AdLinkOpener.checkPermissions(context);
        }

        // The listener is registered before the context check, so it also receives the
        // CONTEXT_UNINITIALIZED status dispatched below.
        if (listener != null) {
            AdEventDispatcher.getInstance().addListener(adUnitId, listener);
        }

        if (context == null) {
            AdEventDispatcher.getInstance()
                .dispatchStatus(AdTracker.makeId(adUnitId), StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }

        final AdTracker preloadedTracker = AdCache.getInstance().getPreloadedTracker(adUnitId);
        // An ad already preloaded is reported as PRELOAD_FINISHED without a new request.
        if (preloadedTracker != null) {
            AdEventDispatcher.getInstance()
                .dispatchStatus(preloadedTracker.getId(), StatusCode.PRELOAD_FINISHED);
            return;
        }

        final AdTracker loadingTracker = AdCache.getInstance().getLoadingTracker(adUnitId);
        // A load in progress returns quietly; a listener added above still receives that load's
        // results through the dispatcher.
        if (loadingTracker != null) {
            Log.i("AtmosplayFloatAdControl", "ad is loading, wait some seconds please.");
            return;
        }

        requestPreload(context, adUnitId, trigger, format);
        // The config is loaded only when event reporting is enabled.
        if (AdEventReporter.enabled)
            ConfigManager.getInstance(context).load();
    }

    private void requestPreload(final Context context, String adUnitId, String trigger, AdFormat format) {
        // The tracker is added to the cache before the URL is built, so it stays registered even
        // when the URL turns out empty.
        final AdTracker tracker = new AdTracker(AdTracker.makeId(adUnitId), format);
        AdCache.getInstance().addTracker(tracker);

        String rawUrl = new RequestBuilder(context, appId, adUnitId)
                .setFormat(format)
                .setTrigger(trigger)
                .setChannelId(channelId)
                .build();
        String requestUrl = NetworkManager.resolveUrl(rawUrl);

        if (TextUtils.isEmpty(requestUrl)) {
            AdEventDispatcher.getInstance().dispatchStatus(tracker.getId(), StatusCode.REQUEST_ERROR);
        } else {
            tracker.setState(16);
            JsonRequest adJsonRequest = new JsonRequest(
                requestUrl,
                new Callbacks.SuccessListener<AdEntity>() {
                    @Override
                    public void onResponse(AdEntity entity) {
                        // The entity is stored before success is dispatched, so listeners reacting
                        // to PRELOAD_PAYLOAD_SUCCESS find it on the tracker.
                        tracker.setEntity(entity);
                        AdEventDispatcher.getInstance()
                            .dispatchStatus(tracker.getId(), StatusCode.PRELOAD_PAYLOAD_SUCCESS);
                    }
                },

                new Callbacks.ErrorListener() {
                    @Override
                    public void onErrorResponse(AdError error) {
                        handlePreloadError(error, tracker.getId());
                    }
                });
            NetworkManager.getInstance(context).add(adJsonRequest);
        }
    }

    private void handlePreloadError(AdError error, String trackerId) {
        // A no-ad reply dispatches the preload config; every other error dispatches the float-ad
        // config, then REQUEST_PARAMS_ERROR or the error's own code.
        if (error.statusCode == StatusCode.PRELOAD_NO_AD) {
            AdEventDispatcher.getInstance()
                    .dispatchConfig(ConfigManager.getInstance((Context) null).getPreloadConfig());
            AdEventDispatcher.getInstance()
                    .dispatchStatus(trackerId, StatusCode.PRELOAD_NO_AD);
            Log.d("AtmosplayFloatAdControl", "no SytaLia's ad");

        } else {
            AdEventDispatcher.getInstance()
                    .dispatchConfig(ConfigManager.getInstance((Context) null).getFloatAdConfig());
            if (error.statusCode == StatusCode.REQUEST_PARAMS_ERROR) {
                Log.d("AtmosplayFloatAdControl", "request parameters error.");
                AdEventDispatcher.getInstance().dispatchStatus(trackerId, StatusCode.REQUEST_PARAMS_ERROR);
            } else {
                AdLogger.warn("AtmosplayFloatAdControl", "request payload has unknown error.");
                AdEventDispatcher.getInstance().dispatchStatus(trackerId, error.statusCode);
            }
        }
    }

    void presentFloatAd(final Activity activity, final String adUnitId, FloatAdListener listener) {
        final AdTracker tracker = AdCache.getInstance().findTracker(adUnitId);
        Context context = contextRef.get();
        if (tracker == null) {
            AdLogger.warn("AtmosplayFloatAdControl", "present error not preloaded.");
            return;
        }
        // The listener is replaced before the shown check, so it changes even when this call
        // returns without building a view.
        this.floatAdListener = listener;
        if (this.floatAdView != null && this.floatAdView.hasShown()) {
            AdLogger.warn("AtmosplayFloatAdControl", "floatAd view hasShown.");
            return;
        }
        // Network is checked only when the entity has a float button; with no button nothing is
        // built and only a warning is logged.
        if (tracker.getEntity().getFloatButton() != null) {
            if (!AdLinkOpener.isNetworkAvailable(context)) {
                if (this.floatAdListener != null) {
                    this.floatAdListener.onFloatAdError(StatusCode.NETWORK_ERROR.code, StatusCode.NETWORK_ERROR.toString());
                } else {
                    Log.i("AtmosplayFloatAdControl", "presentAtmosplayAd: network error");
                }
                return;
            }
            // The old view is destroyed before a new one replaces it, so one float view exists at
            // a time.
            if (this.floatAdView != null) {
                this.floatAdView.destroy();
            }
            this.floatAdView = new AtmosFloatAdView(activity, tracker.getEntity().getFloatButton(), width, new MultiFloatAdListener() {
                @Override
                public void onPrepared(AtmosFloatAdView view) {
                    // Reads width and margins when the view is prepared, so values set before then
                    // take effect; e.g. width 240 and ratio 2 give 120.
                    int height = (int) (width / tracker.getEntity().getFloatButtonRatio());

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                    params.leftMargin = leftMargin;
                    params.topMargin = topMargin;
                    view.setLayoutParams(params);
                    activity.addContentView(view, params);
                }

                @Override
                public void onClicked() {
                    // A tap opens the full-screen ad with whichever listener is current.
                    presentAd(adUnitId, floatAdListener);
                }
            });
        } else {
            AdLogger.warn("AtmosplayFloatAdControl", "present error floatAd bean is null.");
        }
    }

    /**
     * Wraps the float listener in an AtmosplayAdListener that forwards each full-screen event to
     * the matching float callback.
     */
    public void presentAd(final String adUnitId, FloatAdListener listener) {
        floatAdListener = listener;
        // 展示什么样的广告 (广告id, 监听加载成功与否)
        presentAtmosplayAd(adUnitId, new AtmosplayAdListener() {
            @Override
            public void onVideoStart() {
                if (floatAdListener != null) {
                    floatAdListener.onFloatAdStartPlaying();
                }
            }

            @Override
            public void onVideoFinished() {
                if (floatAdListener != null) {
                    floatAdListener.onFloatAdEndPlaying();
                }
            }

            @Override
            public void onUserEarnedReward() {
                if (floatAdListener != null) {
                    floatAdListener.onUserEarnedReward();
                }
            }

            @Override
            public void onLandingPageInstallBtnClicked() {
                if (floatAdListener != null) {
                    floatAdListener.onFloatAdClicked();
                }
            }

            @Override
            public void onAdClosed() {
                if (floatAdListener != null) {
                    floatAdListener.onFloatAdClosed();
                }
                // Closing the full-screen ad also removes the float view.
                destroy();
            }

            @Override
            public void onAdsError(int code, String message) {
                if (floatAdListener != null) {
                    floatAdListener.onFloatAdError(code, message);
                }
            }
        });
    }

    // 打开主页面去显示广告(tracker和listener)
    private void presentAtmosplayAd(String adUnitId, AtmosplayAdListener listener) {
        Context context = contextRef.get();
        if (context == null) {
            Log.e("AtmosplayFloatAdControl", "presentAtmosplayAd: ", new IllegalArgumentException("context is null"));
            return;
        }
        if (listener != null) {
            // Registered with the dispatcher under the ad unit id before the network check, which
            // reports its error to this listener directly.
            AdEventDispatcher.getInstance().addListener(adUnitId, listener);
        }

        if (!AdLinkOpener.isNetworkAvailable(context)) {
            if (listener != null) {
                listener.onAdsError(StatusCode.NETWORK_ERROR.code, StatusCode.NETWORK_ERROR.toString());
            } else {
                Log.i("AtmosplayFloatAdControl", "presentAtmosplayAd: network error");
            }
            return;
        }

        AdTracker tracker = AdCache.getInstance().findTracker(adUnitId);
        // A missing tracker is reported through the dispatcher with PRESENT_ERROR_NOT_PRELOADED;
        // otherwise the activity is started with the tracker id alone.
        if (tracker == null) {
            AdEventDispatcher.getInstance()
                .dispatchError(AdTracker.makeId(adUnitId), StatusCode.PRESENT_ERROR_NOT_PRELOADED);
        } else {
            AtmosplayAdActivity.launch(context, tracker.getId());
        }
    }

    /**
     * True when a tracker exists, even if it has no entity yet.
     */
    boolean isAdAvailable(String adUnitId) {
        AdTracker tracker = AdCache.getInstance().findTracker(adUnitId);
        return tracker != null;
    }

    void setMuted(boolean isMuted) {
        AdEventDispatcher.getInstance().setMuted(isMuted);
    }

    /**
     * Unlike the window ad, hiding does not pause media; it only hides the view and marks it
     * hidden.
     */
    void hideFloatAd() {
        if (floatAdView != null) {
            floatAdView.setVisibility(View.GONE);
            floatAdView.setHasHidden(true);
            floatAdView.requestLayout();
        }
    }

    void showFloatAd() {
        if (floatAdView != null) {
            floatAdView.setVisibility(View.VISIBLE);
            floatAdView.setHasHidden(false);
            floatAdView.requestLayout();
        }
    }

    boolean hasShown() {
        if (floatAdView != null) {
            return floatAdView.hasShown();
        }
        return false;
    }

    /**
     * Only the float view is destroyed; trackers, the instance and its context stay in place.
     */
    public void destroy() {
        if (floatAdView != null) {
            floatAdView.destroy();
            floatAdView = null;
        }
    }
}
