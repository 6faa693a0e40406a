/*
 * Callbacks for a floating ad: playback start and end, reward, user click, close, and errors
 * carrying a code and message.
 */
package com.sytalia.listener;

public interface FloatAdListener {
    /**
     * 浮窗广告开始播放回调
     */
    void onFloatAdStartPlaying();

    /**
     * 浮窗广告结束播放回调
     */
    void onFloatAdEndPlaying();

    /**
     * 奖励用户回调
     */
    void onUserEarnedReward();

    /**
     * 浮窗被用户点击事件回调
     */
    void onFloatAdClicked();

    /**
     * 浮窗广告被关闭回调
     */
    void onFloatAdClosed();

    /**
     * 浮窗广告发生错误回调
     */
    void onFloatAdError(int errorCode, String message);
}
