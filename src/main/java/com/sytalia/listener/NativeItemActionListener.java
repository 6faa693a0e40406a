package com.sytalia.listener;

import android.view.View;

/**
 * NativeAd implements this. NativeAdExpressView calls it on the main thread, passing its WebView
 * as adView.
 */
public interface NativeItemActionListener {
    /**
     * 当前原生广告加载完毕，可以进行播放
     */
    void onReady();

    /**
     * 视频被点击回调
     * @param adView adView
     */
    void onVideoClicked(View adView);

    /**
     * 按钮被点击回调
     * @param adView adView
     */
    void onButtonClicked(View adView);

    /**
     * 封面被点击回调
     * @param adView adView
     */
    void onCoverImageClicked(View adView);
}
