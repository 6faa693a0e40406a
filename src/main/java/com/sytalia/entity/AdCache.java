/*
 * Keeps one shared registry of ad slots in two hash sets, one for loaded ads and one for pending
 * ads. Callers look up an ad by its exact id, or by its id with the uid suffix removed through
 * AdSlot.stripUid. Each finder picks an ad by the integer status set through AdSlot, so that
 * status decides what a lookup returns. Native ads are also kept in a ten-slot ring, and older
 * native ads leave the main set as new ones arrive.
 */
package com.sytalia.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AdCache {
    private static AdCache sInstance;
    private Set<AdSlot> ads = new HashSet<>();
    private Set<AdSlot> pendingAds = new HashSet<>();

    /**
     * Ring of native ads passed to putAd, where last counts native puts and last % 10 is the slot
     * to overwrite next.
     */
    private AdSlot[] recentNativeAds = new AdSlot[10];
    private int last = 0;

    private AdCache() {
    }


    public static AdCache getInstance() {
        if (sInstance == null) {
            sInstance = new AdCache();
        }
        return sInstance;
    }

    /**
     * Adds the ad first; only a native ad then evicts whatever native ad sits in its slot.
     * Example: after ten native puts last is 10, so the eleventh uses slot 0, removes the first
     * native ad from ads and takes its place. A non-native ad neither evicts anything nor advances
     * last.
     */
    public synchronized void putAd(AdSlot ad) {
        if (ad == null) {
            return;
        }
        ads.add(ad);

        int index = last % 10;
        AdSlot lastAd = recentNativeAds[index];
        if (lastAd != null && ad.isNative()) {
            ads.remove(lastAd);
        }
        if (ad.isNative()) {
            recentNativeAds[index] = ad;
            last++;
        }
    }

    public AdConfig getAdConfig(String id) {
        for (AdSlot ad : ads) {
            if (TextUtils.equals(id, ad.getId())) {
                return ad.getAdData();
            }
        }
        return null;
    }

    /**
     * Matches the full id, uid suffix included, through findAd.
     */
    public boolean removeAd(String tag) {
        AdSlot ad = findAd(tag);
        return ad != null && ads.remove(ad);
    }

    public synchronized AdSlot findAd(String id) {
        for (AdSlot ad : ads) {
            if (TextUtils.equals(id, ad.getId()))
                return ad;
        }
        return null;
    }

    /**
     * Groups every ad whose base id equals id. Any status-18 ad in the group makes the result
     * null; otherwise the first status-17 ad wins. HashSet order is unspecified, so which of
     * several status-17 matches comes back is not fixed.
     */
    public AdSlot findReadyAd(String id) {
        ArrayList<AdSlot> ads = new ArrayList<>();

        for (AdSlot ad : this.ads) {
            if (TextUtils.equals(id, AdSlot.stripUid(ad.getId())))
                ads.add(ad);
        }
        if (ads.isEmpty()) {
            return null;
        }
        for (AdSlot ad : ads) {
            if (ad.getStatus() == 18) {
                return null;
            }
        }
        for (AdSlot ad : ads) {
            if (ad.getStatus() == 17) {
                return ad;
            }
        }
        return null;
    }

    public AdSlot findLoadedAd(String id) {
        for (AdSlot ad : ads) {
            if (TextUtils.equals(id, AdSlot.stripUid(ad.getId()))
                    && ad.getStatus() == 17) {
                return ad;
            }
        }
        return null;
    }

    public synchronized void addPendingAd(AdSlot ad) {
        if (ad == null) {
            return;
        }
        pendingAds.add(ad);
    }


    public AdSlot findPendingReadyAd(String id) {
        for (AdSlot ad : pendingAds) {
            if (TextUtils.equals(id, AdSlot.stripUid(ad.getId()))
                    && ad.getStatus() == 17) {
                return ad;
            }
        }
        return null;
    }

    public AdSlot findPendingPreparedAd(String id) {
        for (AdSlot ad : pendingAds) {
            if (TextUtils.equals(id, AdSlot.stripUid(ad.getId()))
                    && ad.getStatus() == 20) {
                return ad;
            }
        }
        return null;
    }

    public AdSlot findPendingShownAd(String id) {
        for (AdSlot ad : pendingAds) {
            if (TextUtils.equals(id, AdSlot.stripUid(ad.getId()))
                    && ad.getStatus() == 21) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Compares full ids; when several match, the last one seen is removed.
     */
    public void removePendingAd(String id) {
        AdSlot ad = null;
        for (AdSlot pendingAd : pendingAds) {
            if (TextUtils.equals(id, pendingAd.getId()))
                ad = pendingAd;
        }
        if (ad != null) {
            pendingAds.remove(ad);
        }
    }

    /**
     * 查找准备中的广告
     */
    public AdSlot findLoadingAd(String adId) {
        for (AdSlot ad : ads) {
            if (TextUtils.equals(adId, AdSlot.stripUid(ad.getId()))
                    && ad.getStatus() == 16) {
                return ad;
            }
        }
        return null;
    }

    public void clearPendingAds() {
        pendingAds.clear();
    }
}
