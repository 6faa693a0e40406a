/*
 * Callbacks for one ad's playback: video start and finish, reward grant, landing-page install
 * click, close, and errors carrying a code and message.
 */
package com.sytalia.listener;

public interface AtmosplayAdListener {
    /**
     * 视频开始播放回调
     */
    void onVideoStart();

    /**
     * 播放完成回调
     */
    void onVideoFinished();

    /**
     * 可以给用户发送奖励回调
     */
    void onUserEarnedReward();

    /**
     * 「安装」按钮被点击回调
     */
    void onLandingPageInstallBtnClicked();

    /**
     * 广告被关闭回调
     */
    void onAdClosed();

    /**
     * 广告错误回调
     */
    void onAdsError(int errorCode, String message);
}
