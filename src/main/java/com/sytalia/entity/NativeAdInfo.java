/*
 * Holds a native ad as either HTML content or material parts, chosen by the type text, together
 * with its trackers and landing code. Getters read the part they need and fall back to an empty
 * string or a new empty list when that part is null.
 */
package com.sytalia.entity;

import android.text.TextUtils;

import com.sytalia.utils.json.annotation.JsonField;

import java.util.ArrayList;
import java.util.List;

class NativeAdInfo {

    @JsonField(name = "type")
    String type;

    @JsonField(name = "html")
    HtmlContent htmlContent;
    @JsonField(name = "material")
    NativeMaterial material;
    @JsonField(name = "tracker")
    NativeTrackers trackers;
    @JsonField(name = "native_landing_code")
    String nativeLandingCode;

    public String getMaterialTitle() {
        if (material == null) return "";
        return material.getTitle();
    }

    public String getMaterialIcon() {
        if (material == null) return "";
        return material.getIcon();
    }

    /**
     * The HTML ratio wins, then the material ratios, and otherwise -1. Example: with no HTML part
     * and material ratios of 1.5, the result is 1.5; with neither, it is -1.
     */
    public Double getRatio() {
        if (htmlContent != null && htmlContent.getRatio() != null) {
            return htmlContent.getRatio();
        } else if (material != null && material.getRatios() != null) {
            return material.getRatios();
        } else {
            return -1d;
        }
    }

    public String getMaterialImage() {
        if (material == null) return "";
        return material.getImage();
    }

    public String getMaterialDesc() {
        if (material == null) return "";
        return material.getDescription();
    }

    public String getMaterialVideo() {
        if (material == null) return "";
        return material.getVideo();
    }

    public void setMaterialVideo(String src) {
        if (material == null) return;
        material.setVideo(src);
    }

    public String getMaterialPlayableButton() {
        if (material == null) return "";
        return material.getPlayableButton();
    }

    public String getHtmlContent() {
        if (htmlContent == null) return "";
        return htmlContent.getHtmlContent();
    }

    /**
     * Returns the field as it is, possibly null, unlike the other text getters.
     */
    public String getNativeLandingCode() {
        return nativeLandingCode;
    }

    /**
     * Replaces every literal occurrence of url with localUrl. It returns early when the landing
     * code or localUrl is empty, so an empty local path never erases the URL.
     */
    public void replaceNativeLandingCode(String url, String localUrl) {
        if (TextUtils.isEmpty(nativeLandingCode) || TextUtils.isEmpty(localUrl)) return;
        nativeLandingCode = nativeLandingCode.replace(url, localUrl);
    }

    /**
     * Impression trackers come from getNativePresentTrackers, click trackers from
     * getClickFromNativeTrackers, and download trackers from getClickTriggerPlayableTrackers.
     */
    public List<String> getImpTrackers() {
        if (trackers == null) return new ArrayList<>();
        return trackers.getNativePresentTrackers();
    }


    public List<String> getClickTrackers() {
        if (trackers == null) return new ArrayList<>();
        return trackers.getClickFromNativeTrackers();
    }


    public List<String> getDownloadTrackers() {
        if (trackers == null) return new ArrayList<>();
        return trackers.getClickTriggerPlayableTrackers();
    }

    /**
     * The type must match exactly; any other value, null included, makes both isHtmlType and
     * isMaterialType false.
     */
    public boolean isHtmlType() {
        return TextUtils.equals(type, "html");
    }

    public boolean isMaterialType() {
        return TextUtils.equals(type, "material");
    }
}
