/*
 * Holds SDK-wide static settings: the GDPR consent, which reads as UNKNOWN until set, and a flag
 * that makes banner loads request permissions first.
 */
package com.sytalia;

import com.sytalia.entity.GDPRStatus;

public class SytaLiaSettings {

    private static GDPRStatus mGDPRStatus;

    /**
     * Public, so it can be written directly as well as through enableAutoRequestPermissions.
     */
    public static boolean isCheckPermission = false;

    /**
     * set GDPR consent status to sdk
     *
     * @param gdpr GDPR consent status
     */
    public static void setGDPRConsent(GDPRStatus gdpr) {
        mGDPRStatus = gdpr;
    }

    public static GDPRStatus getGDPRConsent() {
        return mGDPRStatus == null ? GDPRStatus.UNKNOWN : mGDPRStatus;
    }

    public static void enableAutoRequestPermissions(boolean isCheckPermission) {
        SytaLiaSettings.isCheckPermission = isCheckPermission;
    }
}
