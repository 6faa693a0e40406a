package com.sytalia;

import android.content.Context;

import com.sytalia.entity.AdType;
import com.sytalia.listener.AtmosplayAdListener;
import com.sytalia.listener.AtmosplayAdLoadListener;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Singleton whose static manager is set only by init, so every other call needs init first.
 */
public class AtmosplayInterstitial {

    private static SytaLia interstitialManager;
    private static AtmosplayInterstitial instance = new AtmosplayInterstitial();
    private HashSet<String> loadedSlots;

    public static AtmosplayInterstitial init(Context context,
                                             String appId) {
        interstitialManager = SytaLia.initialize(context, appId);
        return instance;
    }

    public static AtmosplayInterstitial getInstance() {
        return instance;
    }

    private AtmosplayInterstitial() {
	    loadedSlots = new HashSet<>(2);
    }

    /**
     * define auto Load Ad or not
     *
     * @param autoLoad whether to load ads automatically
     */
    public void setAutoLoadAd(boolean autoLoad) {
        // Auto load is a flag on the shared AdResourceManager, separate from the reward video
        // flag.
        AdResourceManager.getInstance().setInterstitialAutoLoad(autoLoad);
    }

    /**
     * check whether the ad is ready
     *
     * @param adUnitId ad unit id
     * @return true if the ad is ready
     */
    public boolean isReady(String adUnitId) {
        return interstitialManager.isAdReady(adUnitId);
    }

    /**
     * load an interstitial ad
     *
     * @param adUnitId ad unit id
     * @param listener callback listener
     */
    public void loadAd(String adUnitId, AtmosplayAdLoadListener listener) {
        // Remembered so destroy can remove the listeners of this slot.
        loadedSlots.add(adUnitId);
        interstitialManager.preload(adUnitId, listener, "user", AdType.INTERSTITIAL);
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
        interstitialManager.preloadFromJson(payload, listener);
    }


    /**
     * show the interstitial ad
     *
     * @param adUnitId ad unit id
     * @param listener callback listener
     */
    public void show(String adUnitId, final AtmosplayAdListener listener) {
        interstitialManager.presentAd(adUnitId, listener);
    }

    /**
     * set the channel id
     *
     * @param channelId channel id
     */
    public void setChannelId(String channelId) {
        interstitialManager.setChannel(channelId);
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
