package com.sytalia.utils.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView of the ads: cached pages are loaded from file:// urls.
 */
public class AdWebView extends WebView {

    public AdWebView(Context context) {
        super(context);
        getSettings().setAllowFileAccess(true);
    }
}
