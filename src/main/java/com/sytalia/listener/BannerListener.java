package com.sytalia.listener;

import com.sytalia.presenter.widget.AtmosBannerView;

/**
 * The prepared callback hands over the view to display. A failure carries a code and a message.
 */
public interface BannerListener {
    /**
     * 广告准备完成回调
     *
     * @param banner 广告显示组件
     */
    void onBannerPrepared(AtmosBannerView banner);

    /**
     * 当加载广告失败回调
     *
     * @param code    错误码
     * @param message 错误消息
     */
    void onBannerPreparedFailed(int code, String message);


    /**
     * 广告被点击回调
     */
    void onBannerClicked();
}
