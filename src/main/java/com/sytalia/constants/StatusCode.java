/*
 * Pairs each SDK outcome with a numeric code and a short message: codes in the 5000s are errors,
 * the 1000s mark load progress and the 2000s presentation events. Listeners get the code and
 * toString() as two separate arguments.
 */
package com.sytalia.constants;

public enum StatusCode {

    UNKNOWN(5000, "unknown error"),

    CONTEXT_UNINITIALIZED(5001, "context is not initialized"),

    NETWORK_ERROR(5002, "network error"),

    NO_CONNECTION_ERROR(5003, "no connection"),

    TIMEOUT_ERROR(5004, "request timeout"),

    REQUEST_ERROR(5005, "request error, check app id and ad unit id"),

    REQUEST_PARAMS_ERROR(5006, "request parameters error"),

    KEY_ERROR(5007, "ad type does not match the ad unit"),

    AD_MATERIALS_ERROR(5008, "ad materials error"),

    REQUIRE_STORAGE_PERMISSION(5009, "storage is not available"),

    VIDEO_DID_FAILE_PLAYING_ERROR(5010, "video failed to play"),

    PRELOAD_NO_AD(5011, "no ad"),

    /**
     * Declaration order does not follow the codes, since the 1000-range values sit between the
     * 5000s, so ordinal() cannot stand in for code.
     */
    PRELOAD_FINISHED(1000, "preload finished"),

    PRELOAD_PAYLOAD_SUCCESS(1001, "payload received"),

    PRELOAD_BATE_TEST(1002, "payload given"),

    PRESENT_ERROR_NOT_PRELOADED(5012, "ad is not preloaded"),

    PRESENT_AD_OPENED(2000, "ad opened"),

    PRESENT_VIDEO_START(2001, "video started"),

    PRESENT_VIDEO_FINISHED(2002, "video finished"),

    PRESENT_SUCCESSFUL(2003, "ad presented"),

    PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED(2004, "install button clicked"),

    PRESENT_AD_CLOSED(2005, "ad closed");

    /**
     * Callers read the number directly; the message is reachable only through toString.
     */
    public final int code;
    private final String message;

    StatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Returns the message rather than the constant name, so String.valueOf(NETWORK_ERROR) yields
     * "network error".
     */
    @Override
    public String toString() {
        return message;
    }
}
