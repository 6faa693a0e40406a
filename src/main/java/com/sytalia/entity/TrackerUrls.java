/*
 * Package-private holder of single tracker URLs mapped from JSON. The download-end and
 * behavior-trajectory getters append one extra query parameter built by buildQuery.
 */
package com.sytalia.entity;

import android.text.TextUtils;

import com.sytalia.utils.json.annotation.JsonField;

import java.util.Locale;

class TrackerUrls {
    @JsonField(name = "download_start")
    String downloadStart;

    @JsonField(name = "download_end")
    String downloadEnd;

    @JsonField(name = "force_close")
    String forceClose;

    @JsonField(name = "behavior_trajectory")
    String behaviorTrajectory;

    /**
     * Formats key=value with String.valueOf, so a null value becomes the text null. The value is
     * not URL-encoded, and a null or empty key throws.
     */
    public static <T> String buildQuery(String key, T value) {
        if (TextUtils.isEmpty(key)) {
            throw new RuntimeException("query key cannot be empty");
        }
        return String.format(Locale.getDefault(), "%s=%s", key, String.valueOf(value));
    }

    public String getDownloadStart() {
        return downloadStart;
    }

    public String getDownloadEndUrl(String downloadState) {
        // The "&" join expects downloadEnd to carry a query already: base?id=7 with state done
        // gives base?id=7&download_state=done.
        return downloadEnd + "&" + buildQuery("download_state", downloadState);
    }

    public String getForceClose() {
        return forceClose;
    }

    public String getBehaviorTrajectoryUrl(String status) {
        return behaviorTrajectory + "&" + buildQuery("behavior_trajectory", status);
    }
}
