/*
 * Holds an HTML ad as mapped from JSON by the JsonField names: the markup, its size, tracker URL
 * lists for material download, playback, failure and click, and the click target (URL, action,
 * store packages, app name). The cache path is the one value filled in by code rather than JSON,
 * through setCachePath.
 */
package com.sytalia.entity;

import android.text.TextUtils;

import com.sytalia.utils.json.annotation.JsonField;

import java.util.List;

public class HtmlAdInfo {
    @JsonField(name = "html")
    private String html;

    /**
     * Width and height are plain ints, so they remain 0 if never assigned, and getWidthHeightRatio
     * divides by height.
     */
    @JsonField(name = "width")
    private int width;

    @JsonField(name = "height")
    private int height;

    ///////////////////////////////////////////////
    // 素材投放跟踪链接
    ///////////////////////////////////////////////
    /**
     * 素材加载(开始下载)上报链接
     */
    @JsonField(name = "materiel_download_start_trackers")
    private List<String> materielDownloadStartTrackers;
    /**
     * 素材加载(下载完毕)上报链接
     */
    @JsonField(name = "materiel_download_end_trackers")
    private List<String> materielDownloadEndTrackers;
    /**
     * 开始播放上报链接
     */
    @JsonField(name = "video_start_playing_trackers")
    private List<String> videoStartPlayingTrackers;
    /**
     * 播放完毕上报链接
     */
    @JsonField(name = "video_ended_playing_trackers")
    private List<String> videoEndedPlayingTrackers;
    /**
     * 素材下载失败上报链接
     */
    @JsonField(name = "video_did_fail_loading_trackers")
    private List<String> videoDidFailLoadingTrackers;
    /**
     * 点击
     */
    @JsonField(name = "video_click_trackers")
    private List<String> videoClickTrackers;


    ///////////////////////////////////////////////
    // 点击之后的表现
    ///////////////////////////////////////////////
    @JsonField(name = "target_url")
    private String targetUrl;

    /**
     * Compared against "builtin_system" by isBuiltinSystem, so any other value, or null, reads as
     * not builtin.
     */
    @JsonField(name = "action")
    private String action;

    @JsonField(name = "store_package")
    private List<String> storePackage;

    @JsonField(name = "app_name")
    private String appName;

    /**
     * 额外的数据
     */
    String extra;

    public String getHtml() {
        return html;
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

    public List<String> getStorePackage() {
        return storePackage;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Stores into the untagged extra field, which getCachePath returns; no JSON key sets it.
     */
    public void setCachePath(String extra) {
        this.extra = extra;
    }

    public String getCachePath() {
        return extra;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Uses float division, so 640 wide by 360 high gives about 1.78; a height of 0 gives Infinity,
     * or NaN when width is also 0.
     */
    public float getWidthHeightRatio() {
        return (float) width / height;
    }

    public boolean isBuiltinSystem() {
        return TextUtils.equals(action, "builtin_system");
    }
}
