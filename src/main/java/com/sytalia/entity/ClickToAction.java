/*
 * Describes what a click does: the action kind, target URL, app name, store packages and click
 * trackers. LandingPage creates it on demand.
 */
package com.sytalia.entity;

import android.text.TextUtils;

import com.sytalia.utils.ListUtil;
import com.sytalia.utils.json.annotation.JsonField;

import java.util.List;

class ClickToAction {
    @JsonField(name = "action")
    String action;
    @JsonField(name = "target_url")
    String targetUrl;

    @JsonField(name = "app_name")
    String appName;
    @JsonField(name = "store_package")
    List<String> storePackages;
    @JsonField(name = "click_trackers")
    List<String> clickTrackers;

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Both list getters pass their field through ListUtil.nonNull before returning it.
     */
    public List<String> getStorePackages() {
        return ListUtil.nonNull(storePackages);
    }

    public List<String> getClickTrackers() {
        return ListUtil.nonNull(clickTrackers);
    }


    /**
     * True only for the exact action builtin_system; a null action gives false.
     */
    public boolean isBuiltinSystem() {
        return TextUtils.equals(action, "builtin_system");
    }
}
