package com.sytalia;

import android.content.Context;
import android.support.annotation.Nullable;

import com.sytalia.entity.AdType;
import com.sytalia.listener.AtmosplayAdListener;
import com.sytalia.listener.AtmosplayAdLoadListener;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Singleton whose static manager is set only by init, so every other call needs init first.
 */
public class AtmosplayRewardVideo {

    private static SytaLia rewardVideoManager;
    private static AtmosplayRewardVideo instance = new AtmosplayRewardVideo();
    private HashSet<String> loadedSlots;

    public static AtmosplayRewardVideo init(Context context,
                                      String appId) {
        // Calling init again replaces the manager for every holder of this instance.
        rewardVideoManager = SytaLia.initialize(context, appId);
        return instance;
    }

    public static AtmosplayRewardVideo getInstance() {
        return instance;
    }

    private AtmosplayRewardVideo() {
        loadedSlots = new HashSet<>(3);
    }

    /**
     * load a reward video ad
     *
     * @param adUnitId ad unit id
     * @param listener callback listener
     */
    public void loadAd(String adUnitId, @Nullable AtmosplayAdLoadListener listener) {
        // Remembered so destroy can remove the listeners of this slot; repeated ids are stored
        // once.
        loadedSlots.add(adUnitId);
        rewardVideoManager.preload(adUnitId, listener, "user", AdType.REWARD_VIDEO);
    }

    /**
     * define auto Load Video Ad or not
     *
     * @param autoLoad whether to load ads automatically
     */
    public void setAutoLoadAd(boolean autoLoad) {
        // Auto load is a flag on the shared AdResourceManager, separate from the interstitial
        // flag.
        AdResourceManager.getInstance().setRewardAutoLoad(autoLoad);
    }

    /**
     * check whether the reward video ad is ready
     *
     * @param adUnitId ad unit id
     * @return true if the ad is ready
     */
    public boolean isReady(String adUnitId) {
        return rewardVideoManager.isAdReady(adUnitId);
    }

    /**
     * load an ad from the given payload
     *
     * @param payload  ad payload json
     * @param listener callback listener
     */
    public void previewerSytaLia(JSONObject payload, AtmosplayAdLoadListener listener) {
        // Loads from a payload with no ad unit id, so nothing is added to loadedSlots and destroy
        // does not cover it.
        rewardVideoManager.preloadFromJson(payload, listener);
    }
    /**
     * show the reward video ad
     *
     * @param adUnitId ad unit id
     * @param listener callback listener
     */
    public void show(String adUnitId, final AtmosplayAdListener listener) {
        rewardVideoManager.presentAd(adUnitId, listener);
    }

    /**
     * set the channel id
     *
     * @param channelId channel id
     */
    public void setChannelId(String channelId) {
        rewardVideoManager.setChannel(channelId);
    }

    /**
     * stop auto loading and release the resources of the loaded ad units
     */
    public void destroy() {
        setAutoLoadAd(false);
        // Only listeners of slots loaded through loadAd on this instance are removed.
        AdResourceManager.getInstance().removeListeners(loadedSlots);
    }

}
