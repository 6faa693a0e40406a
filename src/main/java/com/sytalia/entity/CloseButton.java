/*
 * Describes the close button's position, button and tap-area sizes, images and margin, with field
 * defaults that hold until replaced.
 */
package com.sytalia.entity;

import com.sytalia.utils.json.annotation.JsonField;

public class CloseButton {

    @JsonField(name = "position")
    String position = "2";

    /**
     * The defaults are square: a 24 by 24 button inside a 30 by 30 area, with a margin of 10.
     */
    @JsonField(name = "close_button_size")
    Size closeButtonSize = new Size(24);
    @JsonField(name = "close_area_size")
    Size closeAreaSize = new Size(30);

    @JsonField(name = "close_image_url")
    String closeImageUrl = "";

    @JsonField(name = "close_background_url")
    String closeBackgroundUrl = "";

    @JsonField(name = "margin")
    int margin = 10;

    public String getPosition() {
        return position;
    }

    public int getMargin() {
        return margin;
    }



    public int getCloseButtonWidth() {
        return closeButtonSize.width;
    }

    public int getCloseButtonHeight() {
        return closeButtonSize.height;
    }

    public int getCloseAreaHeight() {
        return closeAreaSize.height;
    }

    public int getCloseAreaWidth() {
        return closeAreaSize.width;
    }

    /**
     * Takes the larger of the area and button sizes; with the defaults, max(30, 24) gives 30 for
     * both width and height.
     */
    public int getMaxWidth() {
        return Math.max(closeAreaSize.width, closeButtonSize.width);
    }

    public int getMaxHeight() {
        return Math.max(closeAreaSize.height, closeButtonSize.height);
    }


    public String getCloseImageUrl() {
        return closeImageUrl;
    }

    public String getCloseBackgroundUrl() {
        return closeBackgroundUrl;
    }



    static class Size {
        @JsonField(name = "w")
        int width;
        @JsonField(name = "h")
        int height;

        /**
         * One value sets both sides, so Size(24) is 24 wide and 24 high.
         */
        Size(int size) {
            this.width = this.height = size;
        }
    }
}
