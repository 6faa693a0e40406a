/*
 * Loads and shows one floating video ad for a single ad unit, and keeps replacing it with fresh
 * ads. The constructor makes a user-triggered request. requestAd registers an AdSlot in the shared
 * AdCache and queues a config request; a successful response goes to preloadAdSlot, which
 * downloads materials on a thread pool and then builds an AtmosWindowAdView. Failed steps schedule
 * a new "sdk" request through reloadHandler, and so does each show, after 2 s. windowAdView holds
 * the newest view and lastWindowAdView the one on screen while a replacement waits.
 */
package com.sytalia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.sytalia.net.TrackingReporter;
import com.sytalia.net.RequestManager;
import com.sytalia.net.request.AtmosplayAdRequest;
import com.sytalia.utils.SystemUtils;
import com.sytalia.utils.Logger;
import com.sytalia.utils.PreloadTask;
import com.sytalia.utils.StorageManager;
import com.sytalia.utils.init.SdkInitializer;
import com.sytalia.utils.AdRequestFactory;
import com.sytalia.constants.StatusCode;
import com.sytalia.network.AdError;
import com.sytalia.network.ResponseCallbacks;
import com.sytalia.network.RequestQueue;
import com.sytalia.entity.AdCache;
import com.sytalia.entity.AdConfig;
import com.sytalia.entity.AdSlot;
import com.sytalia.entity.AdType;
import com.sytalia.listener.MultiWindowAdListener;
import com.sytalia.listener.WindowAdListener;
import com.sytalia.presenter.widget.AtmosWindowAdView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;

public class AtmosplayWindowAd {

    /**
     * Taken from the application context so it outlives the passed context; requests are tagged
     * with this object so destroy can cancel them.
     */
    private RequestQueue requestQueue;
    private int width;
    private int leftMargin;
    private int topMargin;
    private Activity activity;
    @NonNull
    private WeakReference<Context> contextRef;
    private String appId;
    private String adUnitId;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private AtmosWindowAdView windowAdView;
    /**
     * Set when a refreshed ad replaces a view that was already on screen; hide, show-again and
     * hasShown act on it before windowAdView while it is non-null.
     */
    private AtmosWindowAdView lastWindowAdView;
    private String channelId;
    private WindowAdListener windowAdListener;

    private static final String TAG = "AtmosplayWindowAd";

    public AtmosplayWindowAd(Context context, String appId, String adUnitId) {
        contextRef = new WeakReference<>(context);
        this.appId = appId;
        this.adUnitId = adUnitId;
        requestQueue = RequestManager.getRequestQueue(context.getApplicationContext());
        StorageManager.getInstance(context.getFilesDir().getPath()).init();
        SdkInitializer.initialize(context);
        startLoad();
    }

    // 加载图开始
    private void startLoad() {
        // The "user" trigger lets requestAd answer at once when a view already exists.
        requestAd("user");
    }

    // 负责请求和重复请求
    private void requestAd(String trigger) {
        Context context = contextRef.get();
        if (SytaLiaSettings.isCheckPermission) {
            SystemUtils.requestPermissions(context);
        }

        // Only user requests are short-circuited; reloadHandler sends "sdk", which always goes on
        // to fetch a new ad even when a view exists, and that is how the refresh cycle replaces
        // the view.
        if (windowAdView != null && trigger.equals("user")) {
            if (windowAdListener != null) {
                windowAdListener.onWindowAdPrepared();
            }
            return;
        }

        // 拼装url
        AdRequestFactory.RequestType request = new AdRequestFactory.AdRequestBuilder(context, appId, adUnitId)
            .setAdType(AdType.WINDOWAD)
            .setTrigger(trigger)
            .setChannelId(channelId)
            .build();
        // 以拼装好的参数生成url
        String url = RequestManager.buildUrl(request);
        // Returns before any slot is registered or any retry is scheduled, so an empty URL stops
        // the reload cycle until requestAd is called again.
        if (TextUtils.isEmpty(url)) {
            if (windowAdListener != null) {
                windowAdListener.onWindowAdPreparedFailed(StatusCode.REQUEST_PARAMS_ERROR.code, StatusCode.REQUEST_PARAMS_ERROR.toString());
            }
            return;
        }

        // The slot is added as pending before the request is sent, so createWindowAdView can later
        // find it by ad unit id through findPendingReadyAd.
        final AdSlot adSlot = new AdSlot(AdSlot.appendUid(adUnitId), AdType.WINDOWAD);
        AdCache.getInstance().addPendingAd(adSlot);

        adSlot.setStatus(16);

        AtmosplayAdRequest atmosplayAdRequest = new AtmosplayAdRequest(
            url,
            new ResponseCallbacks.ResponseListener<AdConfig>() {
                @Override
                public void onResponse(AdConfig adConfig) {
                    // 请求成功 加载广告
                    adSlot.setAdData(adConfig);
                    // Runs in the response callback; the downloaded materials, not this response,
                    // decide whether a view is built.
                    preloadAdSlot(adSlot);
                }
            },
            new ResponseCallbacks.ErrorListener() {
                @Override
                public void onErrorResponse(AdError error) {
                    if (windowAdListener != null) {
                        windowAdListener.onWindowAdPreparedFailed(error.statusCode.code, error.statusCode.toString());
                    }
                    // The failed slot leaves the pending list, then a re-request is scheduled
                    // after the slot's no-content interval.
                    AdCache.getInstance().removePendingAd(adSlot.getId());
                    scheduleRetry(adSlot);
                }
            });

        // Matches the cancelAll(this) call in destroy, which drops requests still in the queue.
        atmosplayAdRequest.setTag(this);
        // 请求加入请求队列
        requestQueue.add(atmosplayAdRequest);
    }

    @SuppressLint("StaticFieldLeak")
    private void preloadAdSlot(final AdSlot adSlot) {
        new PreloadTask() {
            @Override
            protected void onPostExecute(Object result) {
                // The task hands back an array in which index 1 is a status string and index 2 a
                // download state; the cast assumes at least three entries.
                handleResult((String[]) result);
            }

            protected void handleResult(String[] result) {
                super.onPostExecute(result);
                final String windowVideoPath = result[0];
                final String status = result[1];
                HashMap<String, String> extras = new HashMap<>(1);
                extras.put("download_state",  String.valueOf(result[2]));
                // Reports the download-end trackers whatever the outcome, with the download state
                // as the only extra.
                TrackingReporter.report(null, adSlot.getAdData().getWindowVideoDownloadEndTrackers(), extras);

                Logger.info(TAG, "onPostExecute: " + Arrays.toString(result));

                // Only "to" counts as success; every other status schedules a reload and is mapped
                // to a listener error code below.
                if (TextUtils.equals(status, "to")) {
                    // 成功
                    adSlot.setStatus(17);
                    // 显示
                    if (windowAdView == null) {
                        createWindowAdView();
                    } else {
                        // 展示了的看视频的刷新,需要把上次的更新了
                        AdSlot shownAdSlot = AdCache.getInstance().findPendingShownAd(adUnitId);
                        if (shownAdSlot != null) {
                            shownAdSlot.setStatus(19);
                            AdCache.getInstance().removePendingAd(shownAdSlot.getId());
                        }
                        // The old view is kept so it stays on screen until showAd removes it 300
                        // ms after the new one starts.
                        lastWindowAdView = windowAdView;
                        createWindowAdView();
                    }
                } else {
                    scheduleReload(adSlot);
                    // "tsf" maps to the storage-permission code, "tte" and "tne" to the network
                    // code, anything else to UNKNOWN.
                    if (TextUtils.equals(status, "tsf")) {
                        if (windowAdListener != null) {
                            windowAdListener.onWindowAdPreparedFailed(StatusCode.REQUIRE_STORAGE_PERMISSION.code, StatusCode.REQUIRE_STORAGE_PERMISSION.toString());
                        }
                    } else if (TextUtils.equals(status, "tte") || TextUtils.equals(status, "tne")) {
                        if (windowAdListener != null) {
                            windowAdListener.onWindowAdPreparedFailed(StatusCode.NETWORK_ERROR.code, StatusCode.NETWORK_ERROR.toString());
                        }
                    } else {
                        if (windowAdListener != null) {
                            windowAdListener.onWindowAdPreparedFailed(StatusCode.UNKNOWN.code, StatusCode.UNKNOWN.toString());
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adSlot);
    }

    private void createWindowAdView() {
        final AdSlot adSlot = AdCache.getInstance().findPendingReadyAd(adUnitId);
        // All three must be present; otherwise no view is created and AD_MATERIALS_ERROR is
        // reported, and no reload is scheduled from here.
        if (adSlot != null && adSlot.getAdData() != null && adSlot.getAdData().getWindowVideo() != null) {
            Logger.warn(TAG, "create WindowAdView width:" + this.width);
            // 成功 创建view
            Context context = contextRef.get();
            // windowAdView is assigned at once, so isReady turns true before the view calls
            // onPrepared.
            windowAdView = new AtmosWindowAdView(context, adSlot.getAdData().getWindowVideo(), new MultiWindowAdListener() {
                @Override
                public void onPrepared(AtmosWindowAdView view) {
                    adSlot.setStatus(20);
                    if (windowAdListener != null) {
                        windowAdListener.onWindowAdPrepared();
                    }
                }

                @Override
                public void onPreparedFailed(int code, String message) {
                    if (windowAdListener != null) {
                        windowAdListener.onWindowAdPreparedFailed(code, message);
                    }
                }

                @Override
                public void onVideoStart(boolean startedBefore) {
                    // The startedBefore and finishedBefore flags keep repeated playback from
                    // firing the listener more than once.
                    if (windowAdListener != null && !startedBefore) {
                        windowAdListener.onWindowAdStart();
                    }
                }

                @Override
                public void onVideoFinished(boolean finishedBefore) {
                    if (windowAdListener != null && !finishedBefore) {
                        windowAdListener.onWindowAdFinished();
                    }
                    // Only a slot that a newer ad has replaced reaches 19, so this hands over to
                    // the waiting view; passing false skips showAd's check on the previous view,
                    // which is still showing.
                    if (adSlot.getStatus() == 19) {
                        showAd(activity, false);
                    }
                }

                @Override
                public void onClicked() {
                    if (windowAdListener != null) {
                        windowAdListener.onWindowAdClicked();
                    }
                }
            });
        } else {
            Logger.warn(TAG, "create WindowAdView error not ad cached.");
            if (windowAdListener != null) {
                windowAdListener.onWindowAdPreparedFailed(StatusCode.AD_MATERIALS_ERROR.code, StatusCode.AD_MATERIALS_ERROR.toString());
            }
        }
    }

    /**
     * Only stores the geometry; showAd reads it when it adds the view, so this should precede
     * show.
     */
    public void setPointAndWidth(int leftMargin, int topMargin, int width) {
        this.width = width;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
    }

    public boolean isReady() {
        return windowAdView != null;
    }

    /**
     * Also moves a view that is already showing: it is removed from its parent, resized and added
     * to the given activity's content view.
     */
    public void updatePointAndWidth(Activity activity, int leftMargin, int topMargin, int width) {
        this.width = width;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;

        // 对于正在展示的更新view 分为更新上一个view还是现pre(loaded)的view
        if (lastWindowAdView != null && lastWindowAdView.hasShown()) {
            // 比例
            int height = width * lastWindowAdView.getHeight() / lastWindowAdView.getWidth();
            lastWindowAdView.removeViewForParent();
            lastWindowAdView.refreshWebViewSize(width, height);
            // 新的比例和宽度
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            lastWindowAdView.setLayoutParams(params);
            activity.addContentView(lastWindowAdView, params);
        } else if (windowAdView != null && windowAdView.hasShown()) {
            // 比例
            int height = width * windowAdView.getHeight() / windowAdView.getWidth();
            windowAdView.removeViewForParent();
            windowAdView.refreshWebViewSize(width, height);
            // 新的比例和宽度
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            windowAdView.setLayoutParams(params);
            activity.addContentView(windowAdView, params);
        }
    }

    public void show(Activity activity) {
        showAd(activity, true);
    }

    /**
     * activity is stored so the onVideoFinished handoff can show the next view in the same
     * activity.
     */
    private void showAd(Activity activity, boolean needRemoveLast) {
        this.activity = activity;
        AdSlot adSlot = AdCache.getInstance().findPendingPreparedAd(adUnitId);
        if (adSlot == null) {
            Logger.warn(TAG, "show error not cached.");
            return;
        }

        // 没加载
        if (windowAdView == null) {
            Logger.warn(TAG, "show error WindowVideo is null.");
            return;
        }
        if (windowAdView.hasShown()) {
            Logger.warn(TAG, "show error WindowVideo has show.");
            return;
        }
        // A public show refuses while the previous view is still on screen; the internal handoff
        // passes false to bypass this.
        if (needRemoveLast) {
            if (windowAdView != null && lastWindowAdView != null && lastWindowAdView.hasShown()) {
                Logger.warn(TAG, "show error lastWindowVideo has show.");
                return;
            }
        }

        // 计算新的size在addContentView
        int height = (int) (this.width / adSlot.getAdData().getWindowVideoAspect());
        windowAdView.removeViewForParent();
        adSlot.setStatus(21);

        windowAdView.refreshWebViewSize(width, height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        windowAdView.setLayoutParams(params);
        activity.addContentView(windowAdView, params);
        windowAdView.startAd();
        // The previous view is destroyed 300 ms after the new one starts; the field is rechecked
        // in run() because destroy may have cleared it meanwhile.
        if (lastWindowAdView != null) {
            // 移除上一个view
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lastWindowAdView != null) {
                        lastWindowAdView.setVisibility(View.GONE);
                        lastWindowAdView.destroy();
                        lastWindowAdView = null;
                    }
                }
            }, 300L);
        }
        // 准备下个ad
        scheduleDelayedMessage(2000L);
    }

    /**
     * Pauses audio as well as hiding, and marks the view hidden; showAgainAfterHiding reverses
     * these steps on the same view choice.
     */
    public void hiddenWindowAd() {
        if (lastWindowAdView != null) {
            lastWindowAdView.pauseVideoAudio();
            lastWindowAdView.setVisibility(View.GONE);
            lastWindowAdView.setHasHidden(true);
            lastWindowAdView.requestLayout();
        } else if (windowAdView != null) {
            windowAdView.pauseVideoAudio();
            windowAdView.setVisibility(View.GONE);
            windowAdView.setHasHidden(true);
            windowAdView.requestLayout();
        }
    }

    public void showAgainAfterHiding() {
        if (lastWindowAdView != null) {
            lastWindowAdView.setVisibility(View.VISIBLE);
            lastWindowAdView.setHasHidden(false);
            lastWindowAdView.resumeVideoAudio();
            lastWindowAdView.requestLayout();
        } else if (windowAdView != null) {
            windowAdView.setVisibility(View.VISIBLE);
            windowAdView.setHasHidden(false);
            windowAdView.resumeVideoAudio();
            windowAdView.requestLayout();
        }
    }

    public boolean hasShown() {
        if (lastWindowAdView != null) {
            return lastWindowAdView.hasShown();
        }

        if (windowAdView != null) {
            return windowAdView.hasShown();
        }
        return false;
    }



    public void setWindowAdListener(WindowAdListener listener) {
        this.windowAdListener = listener;
    }

    // 延时重新加载
    private void scheduleReload(AdSlot adSlot) {
        // Both intervals are in seconds from the ad data, e.g. 30 becomes 30000 ms.
        scheduleDelayedMessage(adSlot.getAdData().getDefaultInterval() * 1000);
    }

    // 失败后需要重新获取广告
    private void scheduleRetry(AdSlot adSlot) {
        scheduleDelayedMessage(adSlot.getAdData().getNoContentInterval() * 1000);
    }

    // 需要请求广告
    private void scheduleDelayedMessage(long delayMS) {
        // Clearing first leaves at most one pending reload, so a later schedule replaces an
        // earlier one rather than adding a second request.
        reloadHandler.removeCallbacksAndMessages(null);
        reloadHandler.sendEmptyMessageDelayed(0, delayMS);
    }

    /**
     * Bound to the main looper, so every scheduled requestAd runs on the UI thread; message 0 is
     * the only one sent.
     */
    private Handler reloadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    requestAd("sdk");
                    break;
            }
        }
    };

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Stops reloads before cancelling requests and destroying both views, so no new request starts
     * during teardown; clearPendingAds acts on the shared AdCache.
     */
    public void destroy() {
        this.reloadHandler.removeCallbacksAndMessages(null);
        AdCache.getInstance().clearPendingAds();
        this.requestQueue.cancelAll(this);
        if(this.windowAdView != null) {
            this.windowAdView.destroy();
            this.windowAdView = null;
        }
        if(this.lastWindowAdView != null) {
            this.lastWindowAdView.destroy();
            this.lastWindowAdView = null;
        }
    }
}
