package com.sytalia.listener;

import com.sytalia.presenter.widget.AtmosWindowAdView;

/**
 * 窗口广告视图监听器
 */
public interface MultiWindowAdListener {
    /**
     * 广告准备完成回调
     *
     * @param windowAd 广告显示组件
     */
    void onPrepared(AtmosWindowAdView windowAd);

    /**
     * 加载广告失败回调
     *
     * @param code    错误码
     * @param message 错误消息
     */
    void onPreparedFailed(int code, String message);

    /**
     * 广告物料开始显示回调
     */
    void onVideoStart(boolean startedBefore);

    /**
     * 广告视频播放完毕回调
     */
    void onVideoFinished(boolean finishedBefore);

    /**
     * 广告被点击回调
     */
    void onClicked();
}
