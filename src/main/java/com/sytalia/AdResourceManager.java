/*
 * Routes ad load and display events onto the main thread and passes them to listeners registered
 * per ad unit. It also re-requests ads when a load fails or a video starts. Callers post a status
 * code with an ad id through the two post methods. handleMessage decodes the bundle and hands it
 * to a dispatch method, which turns the code into a call on the internal event listener. That
 * listener updates the cached slot's status, notifies the listener stored under the id with its
 * unique suffix stripped, and may schedule a delayed auto-load message. Because listeners are
 * keyed by unit name, every request of the same unit reaches the same listener.
 */
package com.sytalia;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdCache;
import com.sytalia.entity.AdConfig;
import com.sytalia.entity.AdSlot;
import com.sytalia.entity.AdType;
import com.sytalia.listener.AtmosplayAdListener;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.listener.MultiAtmosplayAdListener;
import com.sytalia.utils.AdCacheManager;
import com.sytalia.utils.Logger;
import com.sytalia.utils.PreloadTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdResourceManager extends Handler {

    private static AdResourceManager instance;

    /**
     * Load listeners keyed by bare ad unit name; registering again under the same name replaces
     * the earlier listener.
     */
    @NonNull
    private Map<String, AtmosplayAdLoadListener> loadListeners = new HashMap<>();

    /**
     * Display listeners, keyed the same way; removeListeners drops entries from both maps
     * together.
     */
    @NonNull
    private Map<String, AtmosplayAdListener> presentListeners = new HashMap<>();


    /**
     * Per-type auto-load switches. onAdFailedToLoad schedules a retry if any one of them is on,
     * and autoLoad then skips the types whose own switch is off.
     */
    private boolean rewardAutoLoad = true;
    private boolean floatAutoLoad = true;
    private boolean interstitialAutoLoad = true;
    private boolean audioEnabled = true;
    private boolean videoAutoPlay = true;

    /**
     * Unit names with a delayed auto-load message in flight. An entry is added when the message is
     * scheduled and removed when it is handled, so at most one retry per unit is queued at a time.
     */
    private Set<String> pendingAutoLoads;

    public static AdResourceManager getInstance() {
        if (null == instance) {
            instance = new AdResourceManager();
        }
        return instance;
    }

    /**
     * The handler is bound to the main looper, so every message sent through it is handled on the
     * UI thread, whichever thread posted it.
     */
    private AdResourceManager() {
        super(Looper.getMainLooper());
        pendingAutoLoads = new HashSet<>(10);
    }

    public void setMaxCacheSize(int num) {
    }

    /*事件分发：预加载异步*/
    public void postPreloadEvent(String adName, StatusCode event) {
        // Code 1 carries a preload status; the ad id and status travel in the bundle under the
        // keys handleMessage reads back.
        Message msg = obtainMessage();
        msg.what = 1;

        Bundle bundle = new Bundle();
        bundle.putString("playable.tag", adName);
        bundle.putSerializable("playable.event", event);

        msg.setData(bundle);

        sendMessage(msg);
    }


    /*事件分发：展示异步*/
    public void postPresentEvent(String adName, StatusCode event) {
        // Code 2 carries a display status and is routed to dispatchPresentEvent.
        Message msg = obtainMessage();
        msg.what = 2;

        Bundle bundle = new Bundle();
        bundle.putString("playable.tag", adName);
        bundle.putSerializable("playable.event", event);

        msg.setData(bundle);

        sendMessage(msg);
    }


    private void scheduleAutoLoad(String requestTag, AdType type, int delayMillis, String trigger) {

        // The dedupe key is the unit name, not the full id, so a retry for a newer request of the
        // same unit is dropped while an earlier one is still pending.
        if (pendingAutoLoads.contains(AdSlot.stripUid(requestTag))) {
            // 重复的定时任务
            return;
        }

        pendingAutoLoads.add(AdSlot.stripUid(requestTag));

        Message msg = obtainMessage();
        msg.what = 3;

        Bundle bundle = new Bundle();
        // The full id is kept so autoLoad can strip it later; the trigger string is passed on to
        // the preload call to say what started it.
        bundle.putString("playable.tag", requestTag);
        bundle.putString("playable.requestType", trigger);
        bundle.putSerializable("playable.type", type);

        msg.setData(bundle);

        // For example, a no-ad failure with a stored no-content interval of 30 seconds arrives
        // here as 30000 ms.
        sendMessageDelayed(msg, delayMillis);
    }

    void setRewardAutoLoad(boolean isAutoLoad) {
        this.rewardAutoLoad = isAutoLoad;
    }

    void setFloatAutoLoad(boolean isAutoLoad) {
        this.floatAutoLoad = isAutoLoad;
    }

    void setInterstitialAutoLoad(boolean isAutoLoad) {
        this.interstitialAutoLoad = isAutoLoad;
    }

    void setAudio(boolean isEnabled) {
        this.audioEnabled = isEnabled;
    }

    void setAutoPlay(boolean autoPlay) {
        this.videoAutoPlay = autoPlay;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean isVideoAutoPlay() {
        return videoAutoPlay;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Each case reads the same bundle keys that the matching post or schedule method wrote.
        switch (msg.what) {
            case 1:
                dispatchPreloadEvent(msg.getData().getString("playable.tag"), (StatusCode) msg.getData().getSerializable("playable.event"));
                break;
            case 2:
                dispatchPresentEvent(msg.getData().getString("playable.tag"), (StatusCode) msg.getData().getSerializable("playable.event"));
                break;
            case 3:
                String reqId = msg.getData().getString("playable.tag");
                // A missing trigger becomes an empty string.
                String trigger = msg.getData().getString("playable.requestType", "");
                // The pending entry is cleared before autoLoad runs, so that if the reload fails
                // too it can schedule a new retry.
                pendingAutoLoads.remove(AdSlot.stripUid(reqId));
                autoLoad(reqId, trigger, (AdType) msg.getData().getSerializable("playable.type"));
            default:
                break;
        }
    }

    /*预加载事件*/
    private MultiAtmosplayAdListener eventListener = new MultiAtmosplayAdListener() {

        // Slots are looked up by full id, while listeners are looked up by stripped unit name.
        @Override
        public void onAdLoaded(String tag) {

            String adUnitId = AdSlot.stripUid(tag);

            AdSlot adSlot = AdCache.getInstance().findAd(tag);
            // A slot no longer in the cache, for example one removed after close, produces no
            // callback.
            if (null == adSlot) return;

            // 17: loaded
            adSlot.setStatus(17);

            AtmosplayAdLoadListener listener = loadListeners.get(adUnitId);
            if (null != listener) {
                listener.onLoadFinished();
            }
        }

        @Override
        public void onAdFailedToLoad(String tag, int errorCode, String errorMsg) {

            String adUnitId = AdSlot.stripUid(tag);

            // The listener is told before the slot check, so it hears the failure even when no
            // slot exists.
            AtmosplayAdLoadListener listener = loadListeners.get(adUnitId);
            if (null != listener) {
                listener.onLoadFailed(errorCode, errorMsg);
            }

            AdSlot adSlot = AdCache.getInstance().findAd(tag);
            if (null == adSlot) {
                Logger.warn("EventsCenter", "cannot found target ad object, stop autoload ad.");
                return;
            }

            // A retry is scheduled when any type's switch is on; autoLoad later drops it if this
            // slot's type is disabled.
            if (interstitialAutoLoad || rewardAutoLoad || floatAutoLoad) {

                // A no-ad answer waits the no-content interval and anything else waits the default
                // interval. Both intervals are kept in seconds and converted to milliseconds here,
                // so 60 becomes 60000.
                if (errorCode == StatusCode.PRELOAD_NO_AD.code) {
                    int delay = AdCacheManager.getInstance(null).getNoContentInterval() * 1000;
                    scheduleAutoLoad(tag, adSlot.getType(), delay, "auto_retry");
                } else {
                    int delay = AdCacheManager.getInstance(null).getDefaultInterval() * 1000;
                    scheduleAutoLoad(tag, adSlot.getType(), delay, "auto_retry");
                }
            }
            // The failed slot is removed after the retry is scheduled; the retry message holds
            // only the id and type, not the slot.
            AdCache.getInstance().removeAd(tag);
        }

        @Override
        public void onAdOpened(String tag) {

        }

        @Override
        public void onVideoStart(String tag) {

            String adUnitId = AdSlot.stripUid(tag);

            AtmosplayAdListener listener = presentListeners.get(adUnitId);
            if (null != listener) {
                listener.onVideoStart();
            }

            AdSlot adSlot = AdCache.getInstance().findAd(tag);
            // auto fetch ad resource
            if (null != adSlot) {
                // Starting a video schedules the next load two seconds later with trigger "sdk",
                // so a new ad is fetched while the current one plays.
                scheduleAutoLoad(tag, adSlot.getType(), 2000, "sdk");
            }
        }

        @Override
        public void onVideoCompleted(String tag) {

            String adUnitId = AdSlot.stripUid(tag);

            AtmosplayAdListener listener = presentListeners.get(adUnitId);
            if (null != listener) {
                listener.onVideoFinished();
            }
        }

        @Override
        public void onRewarded(String tag) {

            if (AdCache.getInstance().getAdConfig(tag) == null) {
                Logger.error("EventsCenter", "onRewarded pa object not found: " + tag);
                return;
            }

            // The reward is granted only when the config's close-button countdown is positive;
            // zero or less suppresses onUserEarnedReward.
            boolean canReward = AdCache.getInstance().getAdConfig(tag).getShowCloseButtonCountdown() > 0;

            String adUnitId = AdSlot.stripUid(tag);
            AtmosplayAdListener listener = presentListeners.get(adUnitId);
            if (canReward) {
                if (null != listener) {
                    listener.onUserEarnedReward();
                }
            }
        }

        @Override
        public void onClicked(String tag) {

            String adUnitId = AdSlot.stripUid(tag);

            AtmosplayAdListener listener = presentListeners.get(adUnitId);
            if (null != listener) {
                listener.onLandingPageInstallBtnClicked();
            }
        }

        @Override
        public void onAdFailedToShow(String tag, int code, String msg) {
            String adUnitId = AdSlot.stripUid(tag);
            AtmosplayAdListener listener = presentListeners.get(adUnitId);
            if (null != listener) {
                listener.onAdsError(code, msg);
            }
            // Any display failure other than not-preloaded is also treated as a close, so the
            // listener gets onAdClosed and the slot is reset or removed. For not-preloaded, only
            // the error is reported.
            if (code != StatusCode.PRESENT_ERROR_NOT_PRELOADED.code) {
                onAdClosed(tag);
            }
        }

        @Override
        public void onAdClosed(String tag) {
            String adUnitId = AdSlot.stripUid(tag);
            AtmosplayAdListener listener = presentListeners.get(adUnitId);
            if (null != listener) {
                listener.onAdClosed();
            }

            AdSlot adSlot = AdCache.getInstance().findAd(tag);
            if (null != adSlot) {
                // Native slots go back to status 17 so the same loaded ad can be shown again.
                // Other slots are dropped from the cache and need a new preload.
                if (adSlot.isNative()) {
                    adSlot.setStatus(17);
                } else {
                    AdCache.getInstance().removeAd(tag);
                }
            }
        }
    };

    /**
     * PRELOAD_FINISHED marks the slot loaded, and PRELOAD_PAYLOAD_SUCCESS starts the resource
     * download. Every other status is reported as a load failure carrying that status's own code.
     */
    private void dispatchPreloadEvent(String adName, StatusCode event) {

        switch (event) {

            case PRELOAD_FINISHED: {
                eventListener.onAdLoaded(adName);
                break;
            }

            case PRELOAD_PAYLOAD_SUCCESS: {
                AdSlot adSlot = AdCache.getInstance().findAd(adName);
                // A slot without config data cannot be downloaded, so it is reported as an unknown
                // load failure.
                if (null == adSlot || null == adSlot.getAdData()) {
                    eventListener.onAdFailedToLoad(adName, StatusCode.UNKNOWN.code, event.toString());
                    return;
                }

                // Intervals from the latest config are stored first, so a later retry delay uses
                // them.
                saveIntervals(adSlot.getAdData());

                // The resource download runs on the shared thread pool of Android's AsyncTask, off
                // the main thread.
                new PreloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adSlot);
                break;
            }
            case PRELOAD_BATE_TEST: {

                try {
                    AdSlot adSlot = AdCache.getInstance().findAd(adName);
                    new PreloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adSlot);
                } catch (Exception e) {
                }

                break;
            }
            default:
                eventListener.onAdFailedToLoad(adName, event.code, event.toString());
                break;
        }

    }

    /*
    * 存下对应信息
    * */
    private void saveIntervals(AdConfig config) {
        // The intervals live in the shared cache manager, where onAdFailedToLoad reads them back
        // when it schedules a retry.
        AdCacheManager.getInstance(null).setNoContentInterval(config.getNoContentInterval());
        AdCacheManager.getInstance(null).setDefaultInterval(config.getDefaultInterval());
    }

    /*展示异步事件*/
    private void dispatchPresentEvent(String adName, StatusCode code) {
        // Maps each display status to one listener callback. A successful display counts as the
        // reward event, and any unlisted status is a display failure.
        switch (code) {
            case PRESENT_AD_OPENED:
                eventListener.onAdOpened(adName);
                break;
            case PRESENT_VIDEO_START:
                eventListener.onVideoStart(adName);
                break;
            case PRESENT_VIDEO_FINISHED:
                eventListener.onVideoCompleted(adName);
                break;
            case PRESENT_SUCCESSFUL:
                eventListener.onRewarded(adName);
                break;
            case PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED:
                eventListener.onClicked(adName);
                break;
            case PRESENT_AD_CLOSED:
                eventListener.onAdClosed(adName);
                break;
            default:
                eventListener.onAdFailedToShow(adName, code.code, code.toString());
                break;
        }
    }


    private void autoLoad(String adName, String trigger, AdType type) {
        // The bare unit name is passed on, along with the listener registered for it, so that
        // listener hears the retried load.
        String realName = AdSlot.stripUid(adName);

        // At most one branch matches the type; if that type's switch is off, the retry ends here
        // without a call.
        if (type.equals(AdType.REWARD_VIDEO) && rewardAutoLoad) {
            SytaLia.getInstance().preload(realName, loadListeners.get(realName), trigger, AdType.REWARD_VIDEO); // auto load
        }

        if (type.equals(AdType.INTERSTITIAL) && interstitialAutoLoad) {
            SytaLia.getInstance().preload(realName, loadListeners.get(realName), trigger, AdType.INTERSTITIAL); // auto load
        }

        if (type.equals(AdType.FLOATAD) && floatAutoLoad) {
            FloatAdManager.getInstance().preloadFloatAd(realName, loadListeners.get(realName), trigger, AdType.FLOATAD); // auto load
        }
    }

    /**
     * Keys are bare unit names; preloadFloatAd registers here before it requests.
     */
    void registerLoadListener(String realName, AtmosplayAdLoadListener listener) {
        loadListeners.put(realName, listener);
    }

    void registerListener(String realName, AtmosplayAdListener atmosplayListener) {
        presentListeners.put(realName, atmosplayListener);
    }

    /**
     * Removes both kinds of listener for each name; names not present are ignored.
     */
    void removeListeners(Set<String> adNames) {
        for (String adName : adNames) {
            loadListeners.remove(adName);
            presentListeners.remove(adName);
        }
    }
}
