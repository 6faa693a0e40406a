/*
 * Ad formats, each carrying an integer code from getCode; the codes skip 7 and 8, and CUSTOM uses
 * -1.
 */
package com.sytalia.entity;

public enum AdType {

    CUSTOM(-1),

    INTERSTITIAL(1),

    SPLASH(2),

    NATIVE(3),

    REWARD_VIDEO(4),

    FLOATAD(5),

    WINDOWAD(6),

    BANNER(9);

    private final int code;

    AdType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
