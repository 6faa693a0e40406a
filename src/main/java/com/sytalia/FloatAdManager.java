/*
 * Provides a singleton entry for loading and showing float ads. A preload requests an ad config
 * over the network; a ready ad is then drawn as a small view inside an activity, and tapping that
 * view opens the full ad screen. initialize must run before getInstance returns anything, because
 * the constructor prepares storage, the request queue, the cache manager and the aggregation
 * initializer from the context. Load and display results are posted as status codes to the event
 * handler, which calls the listeners registered under the ad name. The position and width fields
 * are shared by the setters, the view's placement callback and updatePositionAndWidth.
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

import com.sytalia.constants.StatusCode;
import com.sytalia.network.AdError;
import com.sytalia.network.ResponseCallbacks;
import com.sytalia.entity.AdCache;
import com.sytalia.entity.AdConfig;
import com.sytalia.entity.AdSlot;
import com.sytalia.entity.AdType;
import com.sytalia.listener.AtmosplayAdListener;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.listener.FloatAdListener;
import com.sytalia.listener.MultiFloatAdListener;
import com.sytalia.net.RequestManager;
import com.sytalia.net.TrackingReporter;
import com.sytalia.net.request.AtmosplayAdRequest;
import com.sytalia.presenter.AtmosplayAdActivity;
import com.sytalia.presenter.widget.AtmosFloatAdView;
import com.sytalia.utils.AdCacheManager;
import com.sytalia.utils.AdRequestFactory;
import com.sytalia.utils.Logger;
import com.sytalia.utils.StorageManager;
import com.sytalia.utils.SystemUtils;
import com.sytalia.utils.init.SdkInitializer;

import java.lang.ref.WeakReference;

/*
 * 功能：用于单独预加载或展示悬浮点睛广告的入口类
 */
public class FloatAdManager  {

    private static final String TAG = "AtmosplayFloatAdControl";

    private static FloatAdManager instance;

    /**
     * Held weakly so the manager does not keep a context alive; preloadFloatAd and presentAd check
     * it for null before use.
     */
    @NonNull
    private WeakReference<Context> contextRef;

    /**
     * The current small view. Presenting again destroys an older one that has not shown, and
     * release clears it.
     */
    private AtmosFloatAdView floatAdView;

    /**
     * The latest listener passed to either present method. The display callbacks read this field,
     * so a later call redirects events of an ad already showing.
     */
    private FloatAdListener floatAdListener;

    //广告左边距
    private int leftMargin = 0;

    //广告上边距
    private int topMargin = 0;

    //广告宽度
    private int floatAdWidth = 0;

    /**
     * Returns null until initialize has been called once.
     */
    public static FloatAdManager getInstance() {
        return instance;
    }

    /**
     * 初始化悬浮点睛广告管理类
     */
    public static synchronized FloatAdManager initialize(Context context, String appKey) {
        Logger.info(TAG, "version: 3.1.0");

        if (null == instance) {
            instance = new FloatAdManager(context, appKey);
        }

        // Each call replaces the context, so a later call with a new activity refreshes the weak
        // reference.
        instance.contextRef = new WeakReference<>(context);

        // An empty key keeps the key from the earlier call.
        if (!TextUtils.isEmpty(appKey)) {
            instance.appKey = appKey;
        }

        return instance;
    }

    private FloatAdManager(Context context, String appKey) {
        contextRef = new WeakReference<>(context);

        this.appKey = appKey;

        // Storage under the app's files directory, the request queue and the cache manager are
        // created with this context before any preload can use them.
        StorageManager.getInstance(context.getFilesDir().getPath()).init();

        RequestManager.getRequestQueue(context);

        AdCacheManager.getInstance(context);

        //初始化聚合sdk
        SdkInitializer.initialize(context);
    }

    /**
     * Sent with every ad request built in requestPreload.
     */
    private String appKey;

    /**
     * Optional channel id added to requests; it stays null when never set.
     */
    private String channel;

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * 设置悬浮点睛广告的对应位置参数
     *
     * @param leftMargin 左边距
     * @param topMargin 上边距
     * @param floatAdWidth 悬浮点睛广告宽度
     */
    void setPositionAndWidth(int leftMargin, int topMargin, int floatAdWidth) {
        // Only stores the values; a view already shown keeps its place until
        // updatePositionAndWidth or the next present.
        this.floatAdWidth = floatAdWidth;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
    }

    /**
     * 更新广告位置
     */
    void updatePositionAndWidth(final Activity activity, final int leftMargin, final int topMargin, final int floatAdWidth) {

        this.floatAdWidth = floatAdWidth;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;

        // The values are stored even when no view exists, so the next present uses them.
        if (null == floatAdView) {
            Logger.error(TAG, "update PointAndWidth error,floatAd view is null");
        } else {
            if (floatAdView.hasShown()) {
                // Height keeps the view's ratio: width 300 with ratio 1.5 gives 200, with the cast
                // truncating any fraction.
                int height = (int) (floatAdWidth / floatAdView.getRatio());

                // The view is detached and added again with new layout params rather than resized
                // where it is.
                floatAdView.removeViewForParent();
                floatAdView.refreshWebViewSize(floatAdWidth, height);

                //设置广告位置
                FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(floatAdWidth, height);
                layoutParam.leftMargin = leftMargin;
                layoutParam.topMargin = topMargin;
                floatAdView.setLayoutParams(layoutParam);

                //添加到父组件
                activity.addContentView(floatAdView, layoutParam);
            }
        }
    }

    void preloadFloatAd(String adName, @Nullable AtmosplayAdLoadListener listener, String trigger, AdType adType) {

        Context context = contextRef.get();
        if (SytaLiaSettings.isCheckPermission) {
            SystemUtils.requestPermissions(context);
        }

        // The listener is registered before any early return, so it hears the
        // CONTEXT_UNINITIALIZED or PRELOAD_FINISHED event posted below.
        if (null != listener) {
            AdResourceManager.getInstance().registerLoadListener(adName, listener);
        }

        if (null == context) {
            // No slot exists for the new id, so the failure handler only notifies the listener and
            // logs, without scheduling a retry.
            AdResourceManager.getInstance().postPreloadEvent(AdSlot.appendUid(adName), StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }

        // An ad already loaded is reported as finished at once under its existing id instead of
        // being fetched again.
        AdSlot loadedAd = AdCache.getInstance().findLoadedAd(adName);
        if (null != loadedAd) {
            AdResourceManager.getInstance().postPreloadEvent(loadedAd.getId(), StatusCode.PRELOAD_FINISHED);
            return;
        }

        // A request in flight makes this call do nothing more; the listener was still registered
        // above and will get that request's result.
        if (null != AdCache.getInstance().findLoadingAd(adName)) {
            Log.i(TAG, "ad is loading, wait some seconds please.");
            return;
        }

        requestPreload(context, adName, trigger, adType);

        if (TrackingReporter.debugEnabled) {
            AdCacheManager.getInstance(context).clearTrackingTypes();
        }
    }


    /**
     * 请求点睛聚合sdk广告
     */
    private void requestPreload(Context context, String adName, String trigger, AdType adType) {
        // Each request gets a fresh id, made of the unit name plus a unique suffix. Its slot is
        // cached before the request so the response and error paths can find it.
        final AdSlot adSlot = new AdSlot(AdSlot.appendUid(adName), adType);
        AdCache.getInstance().putAd(adSlot);

        final String adRequestUrl = RequestManager.buildUrl(new AdRequestFactory.AdRequestBuilder(context, appKey, adName)
                .setAdType(adType)   //设置广告展示类型
                .setTrigger(trigger) //设置广告请求触发方式
                .setChannelId(channel)
                .build());
        // An empty URL means no request could be built; the slot is then reported with
        // REQUEST_ERROR and goes down the load-failure path.
        if (!TextUtils.isEmpty(adRequestUrl)) {
            // 16: loading
            adSlot.setStatus(16);

            RequestManager.getRequestQueue(context).add(new AtmosplayAdRequest(adRequestUrl, new ResponseCallbacks.ResponseListener<AdConfig>() {
                @Override
                public void onResponse(AdConfig response) {

                    // The config is stored on the captured slot, and the handler continues on the
                    // main thread with PRELOAD_PAYLOAD_SUCCESS.
                    adSlot.setAdData(response);

                    AdResourceManager.getInstance().postPreloadEvent(adSlot.getId(), StatusCode.PRELOAD_PAYLOAD_SUCCESS);
                }
            }, new ResponseCallbacks.ErrorListener() {
                @Override
                public void onErrorResponse(AdError error) {

                    handlePreloadError(error, adSlot.getId());
                }
            }));

        } else {
            AdResourceManager.getInstance().postPreloadEvent(adSlot.getId(), StatusCode.REQUEST_ERROR);
        }
    }

    /**
     * Maps a request error to a preload status. No-ad and parameter errors post their own codes,
     * and anything else passes the error's status through. The handler treats every one as a load
     * failure, and only PRELOAD_NO_AD takes the no-content retry delay.
     */
    private void handlePreloadError(AdError error, String adId) {
        if (error.statusCode == StatusCode.PRELOAD_NO_AD) {
            AdResourceManager.getInstance().setMaxCacheSize(AdCacheManager.getInstance(null).getNoContentInterval());
            //点睛无广告
            AdResourceManager.getInstance().postPreloadEvent(adId, StatusCode.PRELOAD_NO_AD);
            Log.d(TAG, "no SytaLia's ad");
            return;
        }

        AdResourceManager.getInstance().setMaxCacheSize(AdCacheManager.getInstance(null).getDefaultInterval());
        //参数错误
        if (error.statusCode == StatusCode.REQUEST_PARAMS_ERROR) {
            Log.d(TAG, "request parameters error.");
            AdResourceManager.getInstance().postPreloadEvent(adId, StatusCode.REQUEST_PARAMS_ERROR);
        } else {
            Logger.error(TAG, "request payload has unknown error.");
            //添加需要进行错误处理:请求payload时出现异常
            AdResourceManager.getInstance().postPreloadEvent(adId, error.statusCode);
        }
    }


   // 展示点睛广告到指定的activity

    void presentFloatAd(final Activity activity, final String adUnitId, FloatAdListener listener) {

        // findReadyAd returns null for ads not yet loaded; in that case nothing is shown and no
        // listener is called.
        final AdSlot adSlot = AdCache.getInstance().findReadyAd(adUnitId);

        final Context context = contextRef.get();

        if (adSlot == null) {
            Logger.error(TAG, "present error not preloaded.");
            return;
        }
        floatAdListener = listener;

        // A float view already on screen blocks a second one; an older view that has not shown is
        // destroyed below before the new one is built.
        if (floatAdView != null && floatAdView.hasShown()) {
            Logger.error(TAG, "floatAd view hasShown.");
            return;
        }

        // Only configs that carry a float button can be drawn as a float view.
        if (adSlot.getAdData().getFloatButton() == null) {
            Logger.error(TAG, "present error floatAd bean is null.");
            return;
        }

        if (!SystemUtils.isNetworkConnected(context)) {
            if (null != floatAdListener) {
                floatAdListener.onFloatAdError(StatusCode.NETWORK_ERROR.code, StatusCode.NETWORK_ERROR.toString());
            } else {
                Log.i(TAG, "presentAtmosplayAd: network error");
            }
            return;
        }

        if (floatAdView != null) {
            floatAdView.destroy();
        }
        // The view calls back once it is prepared, and only then is it sized and added to the
        // activity's content.
        floatAdView = new AtmosFloatAdView(activity, adSlot.getAdData().getFloatButton(), floatAdWidth, new MultiFloatAdListener() {
            @Override
            public void onPrepared(AtmosFloatAdView floatAdLayout) {
                // Height comes from the config's aspect ratio; for example, width 240 with aspect
                // 2.0 gives 120.
                int height = (int) (floatAdWidth / adSlot.getAdData().getFloatButtonAspect());

                FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(floatAdWidth, height);
                layoutParam.leftMargin = leftMargin;
                layoutParam.topMargin = topMargin;
                floatAdLayout.setLayoutParams(layoutParam);
                activity.addContentView(floatAdLayout, layoutParam);

            }

            @Override
            public void onClicked() {
                // Tapping the small view opens the full ad through the name-based present method,
                // keeping the same listener.
                presentFloatAd(adUnitId, floatAdListener);
            }
        });
    }

    /**
     * Wraps the caller's listener in a display listener that forwards each callback under float-ad
     * names.
     */
    public void presentFloatAd(String adName, FloatAdListener listener) {
        this.floatAdListener = listener;
        presentAd(adName, new AtmosplayAdListener() {
            @Override
            public void onVideoStart() {
                if (null != floatAdListener) {
                    floatAdListener.onFloatAdStartPlaying();
                }
            }

            @Override
            public void onVideoFinished() {
                if (null != floatAdListener) {
                    floatAdListener.onFloatAdEndPlaying();
                }
            }

            @Override
            public void onUserEarnedReward() {
                if (null != floatAdListener) {
                    floatAdListener.onUserEarnedReward();
                }
            }

            @Override
            public void onLandingPageInstallBtnClicked() {
                if (null != floatAdListener) {
                    floatAdListener.onFloatAdClicked();
                }
            }

            @Override
            public void onAdClosed() {

                if (null != floatAdListener) {
                    floatAdListener.onFloatAdClosed();
                }
                // Closing the full ad destroys and clears the small view, so the next present
                // builds a new one.
                release();
            }

            @Override
            public void onAdsError(int code, String msg) {
                if (null != floatAdListener) {
                    floatAdListener.onFloatAdError(code, msg);
                }
            }
        });
    }


    /**
     * Registers the listener under the bare ad name before the checks, so the not-preloaded event
     * posted below reaches it through the handler. A network failure is reported to it directly
     * instead.
     */
    private void presentAd(String adName, AtmosplayAdListener atmosplayListener) {

        Context context = contextRef.get();
        if (null == context) {
            Log.e(TAG, "presentAtmosplayAd: ", new IllegalArgumentException("context is null"));
            return;
        }

        if (null != atmosplayListener) {
            AdResourceManager.getInstance().registerListener(adName, atmosplayListener);
        }

        if (!SystemUtils.isNetworkConnected(context)) {
            if (null != atmosplayListener) {
                atmosplayListener.onAdsError(StatusCode.NETWORK_ERROR.code, StatusCode.NETWORK_ERROR.toString());
            } else {
                Log.i(TAG, "presentAtmosplayAd: network error");
            }
            return;
        }

        AdSlot adSlot = AdCache.getInstance().findReadyAd(adName);
        if (null == adSlot) {
            //弹窗必须在已经预加载时才能使用
            AdResourceManager.getInstance().postPresentEvent(AdSlot.appendUid(adName), StatusCode.PRESENT_ERROR_NOT_PRELOADED);
        } else {
            // The screen is started with the slot's full id, which the display events posted later
            // carry.
            AtmosplayAdActivity.launch(context, adSlot.getId());
        }
    }

    //悬浮点睛广告是否已经preload过
    boolean isFloatAdReady(String adName) {
        // Ready means a cached slot that findReadyAd accepts; a slot still loading does not count.
        return AdCache.getInstance().findReadyAd(adName) != null;
    }

    /**
     * Only the float switch changes; the reward and interstitial retries are unaffected.
     */
    void setFloatAutoLoad(boolean isFloatAutoLoad) {
        AdResourceManager.getInstance().setFloatAutoLoad(isFloatAutoLoad);
    }

    /**
     * 隐藏悬浮点睛广告视图,不销毁
     */
    void hide() {
        // Only visibility changes, so the view keeps its place and state for show.
        if (floatAdView != null)
            floatAdView.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示悬浮点睛广告视图，点睛广告视图没有被销毁可以复用
     */
    void show() {
        if (floatAdView != null)
            floatAdView.setVisibility(View.VISIBLE);
    }

    /**
     * 悬浮点睛广告是否已经显示
     */
    boolean isFloatShown() {
        if (floatAdView != null) {
            return floatAdView.hasShown();
        }
        return false;
    }

    /**
     * 悬浮点睛广告view销毁
     */
    public void release() {
        // Destroying the view and clearing the field lets presentFloatAd build a new view next
        // time; a second call does nothing.
        if (floatAdView != null) {
            floatAdView.destroy();
            floatAdView = null;
        }
    }
}
