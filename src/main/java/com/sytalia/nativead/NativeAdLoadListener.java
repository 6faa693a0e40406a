/*
 * Receives the loaded NativeAd, or an error code and message on failure.
 */
package com.sytalia.nativead;

public interface NativeAdLoadListener {
    void onNativeAdLoaded(NativeAd nativeAd);
    void onNativeAdFailed(int errorCode, String message);
}
