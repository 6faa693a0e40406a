package com.sytalia.listener;

import com.sytalia.presenter.widget.AtmosFloatAdView;

/**
 * 浮窗广告视图监听器
 */
public interface MultiFloatAdListener {
    /**
     * 广告准备完成回调
     *
     * @param floatAd 广告显示组件
     */
    void onPrepared(AtmosFloatAdView floatAd);

    /**
     * 浮窗被点击事件回调
     */
    void onClicked();
}
