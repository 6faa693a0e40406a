package com.sytalia.listener;

/**
 * Every callback carries the ad ID, so one listener can tell apart the events of several ads.
 * Load, show, open, playback, reward, click and close each have their own method.
 */
public interface MultiAtmosplayAdListener {

    /**
     * 广告物料加载完成
     *
     * @param adId 广告 ID
     */
    void onAdLoaded(String adId);

    /**
     * 广告加载失败
     *
     * @param adId      广告 ID
     * @param errorCode 错误码
     * @param message   错误消息
     */
    void onAdFailedToLoad(String adId, int errorCode, String message);

    /**
     * 物料显示失败
     *
     * @param adId      广告 ID
     * @param errorCode 错误码
     * @param message   错误消息
     */
    void onAdFailedToShow(String adId, int errorCode, String message);

    /**
     * 广告打开回调
     *
     * @param adId 广告 ID
     */
    void onAdOpened(String adId);

    /**
     * 广告视频物料开始播放
     *
     * @param adId 广告 ID
     */
    void onVideoStart(String adId);

    /**
     * 广告视频播放完毕
     *
     * @param adId 广告 ID
     */
    void onVideoCompleted(String adId);

    /**
     * 奖励用户
     *
     * @param adId 广告 ID
     */
    void onRewarded(String adId);

    /**
     * 广告被点击
     *
     * @param adId 广告 ID
     */
    void onClicked(String adId);

    /**
     * 广告视频被关闭
     *
     * @param adId 广告 ID
     */
    void onAdClosed(String adId);
}
