/*
 * Hosts a NativeAdExpressView filled with landing html from the intent. A tap on its video, button
 * or cover image asks SytaLia to present the full-screen ad of the session id that came with the
 * html. onReady is left empty, so readiness changes nothing here.
 */
package com.sytalia.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.sytalia.SytaLia;
import com.sytalia.listener.NativeItemActionListener;
import com.sytalia.nativead.NativeAdExpressView;
import com.sytalia.utils.Logger;

/**
 * Shows the landing html of a native ad; its buttons present the session's full-screen ad.
 */
public class NativeAdLandingPageActivity extends Activity {
    private static final String TAG = "NativeAdLandingPage";
    private static final String EXTRA_LANDING_CODE = "sytalia.landing_code";
    private static final String EXTRA_SESSION_ID = "sytalia.session_id";

    private String sessionId;

    public static void start(Context context, String landingCode, String sessionId) {
        Intent intent = new Intent(context, NativeAdLandingPageActivity.class);
        intent.putExtra(EXTRA_LANDING_CODE, landingCode);
        intent.putExtra(EXTRA_SESSION_ID, sessionId);
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; every tap below presents this session's ad.
        sessionId = getIntent().getStringExtra(EXTRA_SESSION_ID);

        NativeAdExpressView expressView = new NativeAdExpressView(this);
        expressView.setNativeItemActionListener(new NativeItemActionListener() {
            @Override
            public void onReady() {

            }

            @Override
            public void onVideoClicked(View adView) {
                presentAd();
            }

            @Override
            public void onButtonClicked(View adView) {
                presentAd();
            }

            @Override
            public void onCoverImageClicked(View adView) {
                presentAd();
            }
        });
        setContentView(expressView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Loaded only after the listener and content view are set, so callbacks from the loaded
        // html have a receiver.
        expressView.loadData(getIntent().getStringExtra(EXTRA_LANDING_CODE));
    }

    private void presentAd() {
        SytaLia sytaLia = SytaLia.getInstance();
        // Presenting needs a live SytaLia instance and a ready ad for the session; otherwise the
        // tap only logs.
        if (sytaLia != null && sytaLia.isAdReady(sessionId)) {
            sytaLia.presentAd(sessionId, null);
        } else {
            // the session's payload is gone, there is nothing to download from
            Logger.info(TAG, "the ad of session " + sessionId + " is not ready.");
        }
    }
}
