/*
 * Holds a banner's HTML, refresh rate, click target, app name, store packages and tracker lists.
 * Its getters return the fields as stored, so the lists can be null, unlike LandingPage and
 * ClickToAction, which pass theirs through ListUtil.nonNull.
 */
package com.sytalia.entity;

import android.text.TextUtils;

import com.sytalia.utils.json.annotation.JsonField;

import java.util.List;

public class BannerAd {

    @JsonField(name = "action")
    private String action;
    @JsonField(name = "target_url")
    private String targetUrl;
    @JsonField(name = "app_name")
    private String appName;
    @JsonField(name = "store_package")
    private List<String> storePackages;

    /**
     * Stays 0 when not set.
     */
    @JsonField(name = "refresh_rate")
    private int refreshRate;
    @JsonField(name = "imp_trackers")
    private List<String> impTrackers;
    @JsonField(name = "click_trackers")
    private List<String> clickTrackers;

    @JsonField(name = "html")
    private String html;

    @JsonField(name = "download_start_trackers")
    private List<String> downloadStartTrackers;
    @JsonField(name = "download_finished_trackers")
    private List<String> downloadFinishedTrackers;

    public String getHtml() {
        return html;
    }

    public int getRefreshRate() {
        return refreshRate;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getAppName() {
        return appName;
    }

    public List<String> getImpTrackers() {
        return impTrackers;
    }

    public List<String> getClickTrackers() {
        return clickTrackers;
    }

    public List<String> getStorePackages() {
        return storePackages;
    }

    public List<String> getDownloadStartTrackers() {
        return downloadStartTrackers;
    }

    public List<String> getDownloadFinishedTrackers() {
        return downloadFinishedTrackers;
    }

    /**
     * TextUtils.equals accepts a null action and returns false for it; only the exact text
     * builtin_system gives true.
     */
    public boolean isBuiltinSystem() {
        return TextUtils.equals(action, "builtin_system");
    }
}
