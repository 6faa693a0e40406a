/*
 * Holds a video ad's settings mapped from JSON: the video URL, tracker URL lists for start, end,
 * click, load failure and SDK presentation, button countdowns and a close button. Every list
 * getter passes its field through ListUtil.nonNull rather than returning it raw. extraData carries
 * no JsonField, so it is set only through its setter.
 */
package com.sytalia.entity;

import com.sytalia.utils.ListUtil;
import com.sytalia.utils.json.annotation.JsonField;

import java.util.List;

public class VideoAdInfo {
    @JsonField(name = "url")
    String url;

    @JsonField(name = "video_start_playing_trackers")
    List<String> videoStartPlayingTrackers;

    @JsonField(name = "video_ended_playing_trackers")
    List<String> videoEndedPlayingTrackers;

    /**
     * Has no JsonField, so mapping leaves it alone and only setExtraData fills it.
     */
    String extraData;

    @JsonField(name = "click_trackers")
    List<String> clickTrackers;

    @JsonField(name = "video_did_fail_loading_trackers")
    List<String> videoDidFailLoadingTrackers;

    @JsonField(name = "present_sdk_trackers")
    List<String> presentSdkTrackers;

    @JsonField(name = "show_close_button_countdown")
    int showCloseButtonCountdown;

    @JsonField(name = "show_install_button_countdown")
    int showInstallButtonCountdown;

    @JsonField(name = "force_close_button")
    int forceCloseButton;

    /**
     * Has both a JsonField and a setter, so code can replace the mapped close button.
     */
    @JsonField(name = "close_button")
    CloseButton closeButton;

    public VideoAdInfo() {
        // Sets -1 before any mapping, so -1 remains when force_close_button is never assigned; the
        // two countdown ints keep Java's default of 0 instead.
        forceCloseButton = -1;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getVideoStartPlayingTrackers() {
        return ListUtil.nonNull(videoStartPlayingTrackers);
    }

    public List<String> getVideoEndedPlayingTrackers() {
        return ListUtil.nonNull(videoEndedPlayingTrackers);
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public List<String> getClickTrackers() {
        return ListUtil.nonNull(clickTrackers);
    }

    public List<String> getVideoDidFailLoadingTrackers() {
        return ListUtil.nonNull(videoDidFailLoadingTrackers);
    }

    public List<String> getPresentSdkTrackers() {
        return ListUtil.nonNull(presentSdkTrackers);
    }

    public int getShowCloseButtonCountdown() {
        return showCloseButtonCountdown;
    }

    /**
     * The countdown and force-close setters let code override what was mapped from JSON.
     */
    public void setShowCloseButtonCountdown(int showCloseButtonCountdown) {
        this.showCloseButtonCountdown = showCloseButtonCountdown;
    }

    public int getShowInstallButtonCountdown() {
        return showInstallButtonCountdown;
    }

    public void setShowInstallButtonCountdown(int showInstallButtonCountdown) {
        this.showInstallButtonCountdown = showInstallButtonCountdown;
    }

    public int getForceCloseButton() {
        return forceCloseButton;
    }

    public void setForceCloseButton(int forceCloseButton) {
        this.forceCloseButton = forceCloseButton;
    }

    public void setCloseButton(CloseButton closeButton) {
        this.closeButton = closeButton;
    }

    public CloseButton getCloseButton() {
        return this.closeButton;
    }
}
