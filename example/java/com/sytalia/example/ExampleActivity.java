/*
 * Initializes the reward-video SDK for the app id when the activity is created, requests an ad for
 * one unit, and shows it from the load callback once isReady confirms it. Every load and playback
 * callback only logs its name through print.
 */
package com.sytalia.example;

import android.app.Activity;
import android.os.Bundle;

import com.sytalia.AtmosplayRewardVideo;
import com.sytalia.listener.AtmosplayAdListener;
import com.sytalia.listener.AtmosplayAdLoadListener;

/**
 * The README's example: a host app's Activity that loads a reward video and shows it when it is ready.
 */
public class ExampleActivity extends Activity {
    /**
     * The same unit id is used for loading, for the readiness check and for showing, so the ad
     * that is checked is the one that was loaded.
     */
    static final String APP_ID = "example_app";
    static final String AD_UNIT_ID = "reward_unit";

    /**
     * Assigned in onCreate before loadAd runs, so the load callback can read it.
     */
    private AtmosplayRewardVideo rewardVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rewardVideo = AtmosplayRewardVideo.init(this, APP_ID);
        rewardVideo.loadAd(AD_UNIT_ID, new AtmosplayAdLoadListener() {
            @Override
            public void onLoadFinished() {
                print("onLoadFinished");
                // The ad is shown only when the SDK reports the unit ready; otherwise the load
                // ends with nothing shown and no retry.
                if (rewardVideo.isReady(AD_UNIT_ID)) {
                    rewardVideo.show(AD_UNIT_ID, showListener);
                }
            }

            @Override
            public void onLoadFailed(int errorCode, String message) {
                print("onLoadFailed " + errorCode + " " + message);
            }
        });
    }

    /**
     * As a field initializer this exists before onCreate runs, so it is set by the time the load
     * callback passes it to show.
     */
    private final AtmosplayAdListener showListener = new AtmosplayAdListener() {
        @Override
        public void onVideoStart() {
            print("onVideoStart");
        }

        @Override
        public void onVideoFinished() {
            print("onVideoFinished");
        }

        @Override
        public void onUserEarnedReward() {
            print("onUserEarnedReward");
        }

        @Override
        public void onLandingPageInstallBtnClicked() {
            print("onLandingPageInstallBtnClicked");
        }

        @Override
        public void onAdClosed() {
            print("onAdClosed");
        }

        @Override
        public void onAdsError(int errorCode, String message) {
            print("onAdsError " + errorCode + " " + message);
        }
    };

    /**
     * Static, so it needs no activity instance; each message gets the "[example]" prefix on
     * standard output.
     */
    static void print(String message) {
        System.out.println("[example] " + message);
    }
}
