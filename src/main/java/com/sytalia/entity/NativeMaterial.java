/*
 * Plain data holder for a native ad's material as mapped from JSON: icon, image, title,
 * description, video, playable button and an aspect ratio value.
 */
package com.sytalia.entity;

import com.sytalia.utils.json.annotation.JsonField;

public class NativeMaterial {
    @JsonField(name = "icon")
    String icon;

    /**
     * Boxed Double, so it stays null when never assigned, unlike a primitive that defaults to 0.
     */
    @JsonField(name = "ratios")
    Double ratios;

    @JsonField(name = "image")
    String image;

    @JsonField(name = "title")
    String title;

    @JsonField(name = "description")
    String description;

    @JsonField(name = "video")
    String video;

    @JsonField(name = "playable_button")
    String playableButton;

    public String getIcon() {
        return icon;
    }

    public Double getRatios() {
        return ratios;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getVideo() {
        return video;
    }

    /**
     * The only setter, so the video can be replaced after mapping.
     */
    public void setVideo(String video) {
        this.video = video;
    }

    public String getPlayableButton() {
        return playableButton;
    }
}
