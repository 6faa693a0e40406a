/*
 * Banner sizes a caller can choose from; SMART_BANNER names no fixed dimensions.
 */
package com.sytalia.entity;

public enum BannerSize {

    BANNER_320x50,

    BANNER_728x90,

    SMART_BANNER
}
