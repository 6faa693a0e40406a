package com.sytalia;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import com.sytalia.entity.AdType;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.listener.FloatAdListener;

import java.util.HashSet;

/**
 * Process-wide singleton over a static FloatAdManager. init must run before any other method,
 * because the manager is only assigned there.
 */
public class AtmosplayFloatAd {

    private static FloatAdManager floatAdManager;
    /**
     * Created eagerly, so getInstance never returns null, even before init.
     */
    private static AtmosplayFloatAd instance = new AtmosplayFloatAd();
    private HashSet<String> loadedSlots;

    /**
     * Calling init again replaces the manager for every holder of this instance.
     */
    public static AtmosplayFloatAd init(Context context,
                                        String appId) {
        floatAdManager = FloatAdManager.initialize(context, appId);
        return instance;
    }

    public static AtmosplayFloatAd getInstance() {
        return instance;
    }

    private AtmosplayFloatAd() {
	    loadedSlots = new HashSet<>(3);
    }

    /**
     * load a Floating Ad
     *
     * @param adUnitId ad unit id
     * @param listener float ad callback listener
     */
    public void loadAd(String adUnitId,
                       @Nullable AtmosplayAdLoadListener listener) {
	    // The slot is remembered so destroy can remove its listeners; repeated ids are stored
	    // once.
	    loadedSlots.add(adUnitId);
	    // "user" is passed as the trigger, the same value the banner request sends.
	    floatAdManager.preloadFloatAd(adUnitId, listener, "user", AdType.FLOATAD);
    }

    /**
     * define auto Load Float Ad or not
     *
     * @param autoLoad whether to load ads automatically
     */
    public void setAutoLoadAd(boolean autoLoad) {
		floatAdManager.setFloatAutoLoad(autoLoad);
    }

    /**
     * check whether the Floating Ad is ready
     *
     * @param adUnitId ad unit id
     * @return true if the ad is ready
     */
    public boolean isReady(String adUnitId) {
        return floatAdManager.isFloatAdReady(adUnitId);
    }

    /**
     * show the Floating Ad
     *
     * @param activity activity context
     * @param adUnitId ad unit id
     * @param listener float ad callback listener
     */
    public void show(Activity activity,
                     String adUnitId,
                     FloatAdListener listener) {
        floatAdManager.presentFloatAd(activity, adUnitId, listener);
    }

    /**
     * hidden the Floating Ad
     */
    public void hiddenFloatAd() {
	    floatAdManager.hide();
    }

    /**
     * show the Floating Ad again
     */
    public void showAgainAfterHiding() {
        floatAdManager.show();
    }

    /**
     * define the point and width of the Floating Ad
     *
     * @param leftMargin        The left margin of the Floating Ad
     * @param topMargin         The top margin of the Floating Ad
     * @param width             The width of the Floating Ad
     */
    public void setPointAndWidth(int leftMargin, int topMargin, int width) {
	    // Sets position and width without an activity; updatePointAndWidth takes one.
	    floatAdManager.setPositionAndWidth(leftMargin, topMargin, width);
    }

    /**
     * reset point and width to FloatAd
     *
     * @param activity          activity context
     * @param leftMargin        The left margin of the Floating Ad
     * @param topMargin         The top margin of the Floating Ad
     * @param width             The width of the Floating Ad
     */
    public void updatePointAndWidth(Activity activity, int leftMargin, int topMargin, int width) {
	    floatAdManager.updatePositionAndWidth(activity, leftMargin, topMargin, width);
    }


    /**
     * set the channel id
     *
     * @param channelId channel id
     */
    public void setChannelId(String channelId) {
        floatAdManager.setChannel(channelId);
    }

    /**
     * whether the Floating Ad has been shown
     *
     * @return true if shown
     */
    public boolean hasShown() {
        return floatAdManager.isFloatShown();
    }

    /**
     * Auto load is switched off first. Then the manager is released, and listeners are removed for
     * every slot loaded through this instance.
     */
    public void destroy() {
        setAutoLoadAd(false);
        floatAdManager.release();
	    AdResourceManager.getInstance().removeListeners(loadedSlots);
    }

}
