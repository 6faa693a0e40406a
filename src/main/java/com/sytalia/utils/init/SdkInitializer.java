package com.sytalia.utils.init;

import android.content.Context;
import android.webkit.WebSettings;

import com.sytalia.utils.AdCacheManager;

public class SdkInitializer {

    /**
     * Keeps the system's WebView user agent, which the SDK's requests and trackers send.
     */
    public static void initialize(Context context) {
        // WebSettings.getDefaultUserAgent needs API level 17 or later.
        AdCacheManager.getInstance(context).putUserAgent(WebSettings.getDefaultUserAgent(context));
    }
}
