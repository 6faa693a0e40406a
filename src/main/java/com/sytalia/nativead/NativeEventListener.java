package com.sytalia.nativead;

import android.view.View;

/**
 * Receives the impression and the clicks of a rendered native ad.
 */
public interface NativeEventListener {
    void onAdImpressed(View view);

    void onAdClicked(View view);
}
