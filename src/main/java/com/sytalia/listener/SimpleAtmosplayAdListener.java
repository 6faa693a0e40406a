/*
 * Implements every AtmosplayAdListener callback as an empty body, so a subclass overrides only the
 * events it cares about.
 */
package com.sytalia.listener;

public class SimpleAtmosplayAdListener implements AtmosplayAdListener {
    @Override
    public void onVideoStart() {

    }

    @Override
    public void onVideoFinished() {

    }

    @Override
    public void onUserEarnedReward() {

    }

    @Override
    public void onLandingPageInstallBtnClicked() {

    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdsError(int errorCode, String message) {

    }
}
