package com.sytalia;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdConfig;
import com.sytalia.nativead.AdLoader;
import com.sytalia.nativead.ImpressionDetector;
import com.sytalia.nativead.NativeAd;
import com.sytalia.nativead.NativeAdRender;

import java.util.UUID;

/**
 * Native ad with a caller-supplied render. setAdRender must be called before an ad is built, or
 * buildAd throws.
 */
public final class AtmosplayNativeAd extends AdLoader {

    private NativeAdRender adRender;

    /**
     *
     * @param context activity context
     * @param appId app id
     * @param slotId slot id
     */
    public AtmosplayNativeAd(Context context, String appId, String slotId) {
        super(context, appId, slotId);
    }

    /**
     * loaded ad from network
     *
     * @param adConfig loaded ad config
     */
    @Override
    protected void onAdLoaded(AdConfig adConfig) {
        // Every load gets a fresh random session id. It is stored on the config and used as the
        // preload key, so two loads of one slot stay apart.
        String nativeSessionId = UUID.randomUUID().toString();
        adConfig.setSessionId(nativeSessionId);
        adManager.preloadNative(nativeSessionId, adConfig);
    }

    /**
     * build NativeAd Object from the ad config
     *
     * @param adConfig ad config
     * @return {@link NativeAd}
     */
    @Override
    protected NativeAd buildAd(AdConfig adConfig) {
        // A missing render is thrown rather than reported through reportFailure.
        if (adRender == null) {
            throw new RuntimeException("Native Ad needs set up NativeAdRender.");
        }
        // A payload without native material is reported as KEY_ERROR and yields no ad.
        if (!adConfig.isNativeMaterial()) {
            Log.e("NativeAd", "payload info was not Native Ad, please check you APP_ID and AD_UNIT_ID");
            reportFailure(StatusCode.KEY_ERROR);
            return null;
        }

        // One detector per ad. The listener is set after the ad exists because the callback needs
        // it; other action values are ignored.
        ImpressionDetector detector = new ImpressionDetector(contextRef.get());
        final NativeAd nativeAd = new NativeAd(adConfig, adRender, detector);
        detector.setImpressionListener(new ImpressionDetector.ImpressionCallback() {
            @Override
            public void onAction(View view, int action) {
                // 2: impressed, 3: disappeared
                if (action == 2) {
                    nativeAd.notifyImpressed(view);
                } else if (action == 3) {
                    nativeAd.notifyDisappear(view);
                }
            }
        });
        return nativeAd;
    }

    /**
     * define user's render for NativeAd, more information on {@link NativeAdRender}
     * @param adRender user's render
     */
    public void setAdRender(NativeAdRender adRender) {
        this.adRender = adRender;
    }

}
