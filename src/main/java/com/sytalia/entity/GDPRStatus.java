/*
 * Consent states, each carrying a fixed string that getGDPRValue returns.
 */
package com.sytalia.entity;

public enum GDPRStatus {
    /**
     * 使用个性化
     */
    PERSONALIZED("1"),

    NON_PERSONALIZED("0"),

    /**
     * 未知状态
     */
    UNKNOWN("");


    /**
     * Set once by the constructor and never changed.
     */
    private String value;

    GDPRStatus(String value) {
        this.value = value;
    }

    public String getGDPRValue() {
        return value;
    }

}
