/*
 * Holds a floating button's size, image URL and trackers, plus a local path set in code.
 */
package com.sytalia.entity;

import com.sytalia.utils.json.annotation.JsonField;

import java.util.List;

public class FloatButton {

    @JsonField(name = "width")
    private int width;
    @JsonField(name = "height")
    private int height;

    @JsonField(name = "url")
    private String url;

    @JsonField(name = "float_btn_click_trackers")
    private List<String> clickTrackers;
    @JsonField(name = "float_btn_present_trackers")
    private List<String> presentTrackers;

    /**
     * Not JSON-tagged; it is filled only through setLocalPath.
     */
    String localPath;

    public String getUrl() {
        return url;
    }

    public List<String> getClickTrackers() {
        return clickTrackers;
    }

    public List<String> getPresentTrackers() {
        return presentTrackers;
    }

    public void setLocalPath(String path) {
        localPath = path;
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * Uses float division: 300 by 100 gives 3.0, and a zero height gives Infinity, or NaN when
     * width is also zero, rather than an exception.
     */
    public float getAspectRatio() {
        return (float) width / height;
    }
}
