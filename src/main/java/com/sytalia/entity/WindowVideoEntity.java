/*
 * Carries a window-video ad: its html, width and height, tracker lists for download start and end,
 * play start and end, load failure and click, plus the click target URL, action, store packages
 * and app name. Only cachePath has a setter; AdEntity.setWindowVideoCachePath writes it and
 * getCachePath reads it back.
 */
package com.sytalia.entity;

import android.text.TextUtils;

import com.sytalia.common.json.annotation.FieldKey;

import java.util.List;

public class WindowVideoEntity {

    @FieldKey(name = "html")
    private String html;
    @FieldKey(name = "width")
    private int width;
    @FieldKey(name = "height")
    private int height;
    /**
     * None of the list fields has an initializer, so each list getter returns null until a value
     * is supplied.
     */
    @FieldKey(name = "materiel_download_start_trackers")
    private List<String> materielDownloadStartTrackers;
    @FieldKey(name = "materiel_download_end_trackers")
    private List<String> materielDownloadEndTrackers;
    @FieldKey(name = "video_start_playing_trackers")
    private List<String> videoStartPlayingTrackers;
    @FieldKey(name = "video_ended_playing_trackers")
    private List<String> videoEndedPlayingTrackers;
    @FieldKey(name = "video_did_fail_loading_trackers")
    private List<String> videoDidFailLoadingTrackers;
    @FieldKey(name = "video_click_trackers")
    private List<String> videoClickTrackers;
    @FieldKey(name = "target_url")
    private String targetUrl;
    @FieldKey(name = "action")
    private String action;
    @FieldKey(name = "store_package")
    private List<String> storePackages;
    @FieldKey(name = "app_name")
    private String appName;

    /**
     * cachePath has no FieldKey annotation and is package-private; it is changed through
     * setCachePath.
     */
    String cachePath;

    public String getHtml() {
        return html;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }


    public List<String> getMaterielDownloadStartTrackers() {
        return materielDownloadStartTrackers;
    }

    public List<String> getMaterielDownloadEndTrackers() {
        return materielDownloadEndTrackers;
    }

    public List<String> getVideoStartPlayingTrackers() {
        return videoStartPlayingTrackers;
    }

    public List<String> getVideoEndedPlayingTrackers() {
        return videoEndedPlayingTrackers;
    }

    public List<String> getVideoDidFailLoadingTrackers() {
        return videoDidFailLoadingTrackers;
    }

    public List<String> getVideoClickTrackers() {
        return videoClickTrackers;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public List<String> getStorePackages() {
        return storePackages;
    }

    public String getAppName() {
        return appName;
    }

    public void setCachePath(String path) {
        this.cachePath = path;
    }

    public String getCachePath() {
        return cachePath;
    }

    /**
     * TextUtils.equals is null-safe, so a missing action gives false instead of throwing; only the
     * exact string builtin_system matches.
     */
    public boolean isBuiltinSystemAction() {
        return TextUtils.equals(action, "builtin_system");
    }

}
