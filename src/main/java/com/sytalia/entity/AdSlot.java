/*
 * Pairs an ad id and type with its AdConfig and an integer status that AdCache's lookups filter
 * on. An id may carry a random uid suffix added by appendUid and removed by stripUid, which lets
 * several slots share one base id.
 */
package com.sytalia.entity;

import android.text.TextUtils;

import com.sytalia.utils.HashUtil;
import com.sytalia.utils.StorageManager;

import java.io.File;
import java.util.UUID;

public class AdSlot {

    private final String adId;
    private AdConfig adData;

    private int status = 0;

    private final AdType type;

    public AdSlot(String id, AdType type) {
        adId = id;
        adData = new AdConfig();
        this.type = type;
    }

    public String getId() {
        return adId;
    }

    public AdConfig getAdData() {
        return adData;
    }

    public String getCachePath() {
        return StorageManager.getInstance(null).getCacheDirPath() + File.separator
                + fileName();
    }

    public String getFilesPath() {
        return StorageManager.getInstance(null).getFilesDirPath() + File.separator
                + fileName();
    }

    /**
     * Hashes the video URL, or the literal text null when there is none, so every slot without a
     * video gets the same file name.
     */
    private String fileName() {
        String url = "null";
        if (adData != null && !TextUtils.isEmpty(adData.getVideoUrl())) {
            url = adData.getVideoUrl();
        }
        return HashUtil.hash(url);
    }

    public void setAdData(AdConfig adData) {
        this.adData = adData;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public AdType getType() {
        return type;
    }

    public boolean isNative() {
        return type == AdType.NATIVE;
    }


    /**
     * Example: "splash_2uid_1a2b3c4d" splits into two parts and gives "splash". A tag with no
     * marker, with the marker twice, or ending in the marker is returned unchanged, because split
     * drops trailing empty parts.
     */
    public static String stripUid(String tag) {
        String[] tags = tag.split("_2uid_");
        if (tags.length == 2) {
            tag = tags[0];
        }
        return tag;
    }

    public static String appendUid(String tag) {
        return tag + "_2uid_" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Statuses 20 and 21, which AdCache's pending lookups test for, can only be set through
     * setStatus, not through this method.
     */
    public static void updateStatus(AdSlot ad, int state) {
        if (ad == null) return;
        // 只接受已知状态，其余状态重置为 0
        switch (state) {
            case 16:
            case 17:
            case 18:
                ad.setStatus(state);
                break;
            default:
                ad.setStatus(0);
                break;
        }

    }
}
