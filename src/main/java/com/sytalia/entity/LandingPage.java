/*
 * Holds landing-page settings: its URL, trackers, replay flag, privacy script, click action, and
 * an extra URL set in code. Tracker getters pass their lists through ListUtil.nonNull. If the data
 * gave no click action, getClickToAction creates one the first time it is read, so AdConfig can
 * chain calls on it.
 */
package com.sytalia.entity;

import android.support.annotation.NonNull;

import com.sytalia.utils.ListUtil;
import com.sytalia.utils.json.annotation.JsonField;

import java.util.ArrayList;
import java.util.List;

class LandingPage {

    @JsonField(name = "url")
    String url;
    @JsonField(name = "landing_page_presented_trackers")
    List<String> presentedTrackers;
    @JsonField(name = "landing_page_dismissed_trackers")
    List<String> dismissedTrackers;
    @JsonField(name = "download_start_trackers")
    List<String> downloadStartTrackers;
    @JsonField(name = "download_finished_trackers")
    List<String> downloadFinishedTrackers;

    @JsonField(name = "show_replay_button")
    int showReplayButton;

    /**
     * Not JSON-tagged; it is filled only through setExtraUrl, which AdConfig.setExtraUrl calls.
     */
    String extraUrl;

    @JsonField(name = "click_to_action")
    ClickToAction clickToAction;
    @JsonField(name = "privacy_policy_js")
    String privacyPolicyJs;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getPresentedTrackers() {
        return ListUtil.nonNull(presentedTrackers);
    }

    public List<String> getDismissedTrackers() {
        return ListUtil.nonNull(dismissedTrackers);
    }

    public List<String> getDownloadStartTrackers() {
        return ListUtil.nonNull(downloadStartTrackers);
    }

    public List<String> getDownloadFinishedTrackers() {
        return ListUtil.nonNull(downloadFinishedTrackers);
    }

    public String getExtraUrl() {
        return extraUrl;
    }

    public void setExtraUrl(String extraUrl) {
        this.extraUrl = extraUrl;
    }

    /**
     * Unlike getClickToAction, this does not create a ClickToAction; a null one yields a new empty
     * list.
     */
    public List<String> getClickToActionTrackers() {
        if (clickToAction == null) return new ArrayList<>(0);
        return clickToAction.getClickTrackers();
    }

    /**
     * Reading also writes: after the first call clickToAction is never null, but it holds null
     * fields when the data had no click action.
     */
    @NonNull
    public ClickToAction getClickToAction() {
        if (clickToAction == null) {
            clickToAction = new ClickToAction();
        }
        return clickToAction;
    }

    public void setShowReplayButton(int showReplayButton) {
        this.showReplayButton = showReplayButton;
    }

    /**
     * Only the value 1 counts; 0, the default, and any other value give false.
     */
    public boolean isShowReplayButton() {
        return showReplayButton == 1;
    }

    public String getPrivacyPolicyJs() {
        return privacyPolicyJs;
    }
}
