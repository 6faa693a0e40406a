/*
 * Holds one ad's settings: its video, landing page, native, banner, tracker, interval, float
 * button, window video and close-button parts, plus request and session ids set in code. Most
 * accessors reach into one part and fall back to a fixed value when that part is null: a new empty
 * list for trackers, null or an empty string for text, -1 for countdowns, 0 for aspect ratios, and
 * 30 or 60 for intervals. The constructor fills most parts, so these fallbacks apply only after a
 * part has been set to null; bannerAd and closeButton start null. Click-action accessors go
 * through LandingPage.getClickToAction, which creates an empty action on demand.
 */
package com.sytalia.entity;

import com.sytalia.utils.json.annotation.JsonField;

import java.util.ArrayList;
import java.util.List;

public class AdConfig {
    @JsonField(name = "video")
    VideoAdInfo videoConfig;
    @JsonField(name = "landing_page")
    LandingPage landingPage;
    @JsonField(name = "native")
    NativeAdInfo nativeAd;
    @JsonField(name = "banner")
    BannerAd bannerAd;
    @JsonField(name = "tracker")
    TrackerUrls trackerConfig;

    @JsonField(name = "interval")
    Interval interval;
    /**
     * Read by isSourceDefault, isSourceSpecial and isVideoAdEnabled; stays 0 until set.
     */
    @JsonField(name = "source")
    private int source;
    /**
     * Boxed so it can be null, which is why isVideoAdEnabled checks for null before comparing it
     * with 1.
     */
    @JsonField(name = "protocol")
    Integer protocol;

    @JsonField(name = "add_js")
    private String addJs;
    @JsonField(name = "privacy_policy_js")
    String privacyPolicyJs;

    @JsonField(name = "float_button")
    FloatButton floatButton;

    @JsonField(name = "window_video")
    HtmlAdInfo windowVideo;
    @JsonField(name = "close_button")
    CloseButton closeButton;

    /**
     * Not JSON-tagged, so these ids are filled only through setRequestId and setSessionId.
     */
    private String requestId;
    private String sessionId;

    /**
     * bannerAd and closeButton are not created here, so getBannerAd can return null, and
     * setVideoCloseButton hands over null unless closeButton has been assigned.
     */
    public AdConfig() {
        videoConfig = new VideoAdInfo();
        landingPage = new LandingPage();
        nativeAd = new NativeAdInfo();
        trackerConfig = new TrackerUrls();
        interval = new Interval();
        floatButton = new FloatButton();
        windowVideo = new HtmlAdInfo();
    }

    /**
     * Setters on a null part do nothing and report no failure.
     */
    public void setVideoUrl(String videoUrl) {
        if (videoConfig != null) {
            videoConfig.setUrl(videoUrl);
        }
    }

    /**
     * Hands the current closeButton, which may be null, to the video part.
     */
    public void setVideoCloseButton() {
        if (videoConfig != null) {
            videoConfig.setCloseButton(closeButton);
        }
    }

    public void setVideoCover(String videoCoverUrl) {
        if (videoConfig == null) return;
        videoConfig.setExtraData(videoCoverUrl);
    }

    public void setLandingPageUrl(String landingPageUrl) {
        if (landingPage == null) return;
        landingPage.setUrl(landingPageUrl);
    }

    public List<String> getClickToActionTrackers() {
        if (landingPage == null) return new ArrayList<>(0);
        return landingPage.getClickToActionTrackers();
    }

    public List<String> getDownloadStartTrackers() {
        if (landingPage == null) return new ArrayList<>(0);
        return landingPage.getDownloadStartTrackers();
    }

    public void setExtraUrl(String endCard) {
        if (landingPage != null) {
            landingPage.setExtraUrl(endCard);
        }
    }

    public VideoAdInfo getVideoConfig() {
        return videoConfig;
    }


    public List<String> getVideoClickTrackers() {
        // The fallback list is a new empty ArrayList on each call, so callers can iterate it
        // without a null check.
        if (videoConfig == null) return new ArrayList<>();
        return videoConfig.getClickTrackers();
    }

    public List<String> getVideoDidFailLoadingTrackers() {
        if (videoConfig == null) return new ArrayList<>();
        return videoConfig.getVideoDidFailLoadingTrackers();
    }

    public String getVideoUrl() {
        if (videoConfig == null) return null;
        return videoConfig.getUrl();
    }

    public List<String> getVideoStartPlayingTrackers() {
        if (videoConfig == null) return new ArrayList<>();
        return videoConfig.getVideoStartPlayingTrackers();
    }

    public List<String> getVideoEndedPlayingTrackers() {
        if (videoConfig == null) return new ArrayList<>();
        return videoConfig.getVideoEndedPlayingTrackers();
    }

    public String getVideoCoverUrl() {
        if (videoConfig == null) return null;
        return videoConfig.getExtraData();
    }

    public String getLandingPageUrl() {
        if (landingPage == null) return null;
        return landingPage.getUrl();
    }

    public List<String> getLandingPresentedTrackers() {
        if (landingPage == null) return new ArrayList<>();
        return landingPage.getPresentedTrackers();
    }

    public List<String> getLandingDismissedTrackers() {
        if (landingPage == null) return new ArrayList<>();
        return landingPage.getDismissedTrackers();
    }

    public List<String> getDownloadFinishedTrackers() {
        if (landingPage == null) return new ArrayList<>();
        return landingPage.getDownloadFinishedTrackers();
    }

    public String getLandingExtraUrl() {
        if (landingPage == null) return null;
        return landingPage.getExtraUrl();
    }

    /**
     * getClickToAction creates an empty action when there is none, so this returns null instead of
     * throwing when the data has no click action.
     */
    public String getClickActionAppName() {
        if (landingPage == null) return null;
        return landingPage.getClickToAction().getAppName();
    }

    public boolean isClickActionBuiltin() {
        if (landingPage == null) return false;
        return landingPage.getClickToAction().isBuiltinSystem();
    }

    /**
     * Setting a target URL on an ad without a click action first creates one through
     * getClickToAction.
     */
    public void setClickActionTargetUrl(String url) {
        if (landingPage == null) return;
        landingPage.getClickToAction().setTargetUrl(url);
    }

    /**
     * Gives an empty string when there is no landing page, but null when the landing page has no
     * target URL.
     */
    public String getClickActionTargetUrl() {
        if (landingPage == null) return "";
        return landingPage.getClickToAction().getTargetUrl();
    }


    /**
     * -1 marks a null video part for this getter, for the install countdown and for the
     * force-close value.
     */
    public int getShowCloseButtonCountdown() {
        if (videoConfig == null) return -1;
        return videoConfig.getShowCloseButtonCountdown();
    }

    /**
     * True only when both countdowns are positive. Example: close 5 and install 0 gives false, and
     * a null video part gives -1 for both, so it is false as well.
     */
    public boolean hasButtonCountdowns() {
        return getShowCloseButtonCountdown() > 0 && getShowInstallButtonCountdown() > 0;
    }

    public void setShowCloseButtonCountdown(int countdown) {
        if (videoConfig != null) {
            videoConfig.setShowCloseButtonCountdown(countdown);
        }
    }

    public int getShowInstallButtonCountdown() {
        if (videoConfig == null) return -1;
        return videoConfig.getShowInstallButtonCountdown();
    }

    public void setShowInstallButtonCountdown(int countdown) {
        if (videoConfig != null) {
            videoConfig.setShowInstallButtonCountdown(countdown);
        }
    }


    public int getForceCloseButton() {
        if (videoConfig == null) return -1;
        return videoConfig.getForceCloseButton();
    }

    public void setForceCloseButton(int countdown) {
        if (videoConfig != null) {
            videoConfig.setForceCloseButton(countdown);
        }
    }

    /**
     * Tracker URL getters return an empty string when trackerConfig is null; any key is passed on
     * unchanged to TrackerUrls.
     */
    public String getTrackerDownloadStartUrl() {
        if (trackerConfig == null) return "";
        return trackerConfig.getDownloadStart();
    }

    public String getTrackerDownloadEndUrl(String key) {
        if (trackerConfig == null) return "";
        return trackerConfig.getDownloadEndUrl(key);
    }

    public String getTrackerForceCloseUrl() {
        if (trackerConfig == null) return "";
        return trackerConfig.getForceClose();
    }

    public String getTrackerBehaviorTrajectoryUrl(String key) {
        if (trackerConfig == null) return "";
        return trackerConfig.getBehaviorTrajectoryUrl(key);
    }

    /**
     * The fallbacks 30 and 60 equal Interval's field defaults, so a null interval and an untouched
     * one give the same numbers.
     */
    public int getDefaultInterval() {
        if (interval == null) return 30;
        return interval.getDefaultInterval();
    }

    public int getNoContentInterval() {
        if (interval == null) return 60;
        return interval.getNoContentInterval();
    }


    /**
     * Delegates to ClickToAction.getStorePackages, which passes the list through ListUtil.nonNull.
     */
    public List<String> getClickActionStorePackages() {
        if (landingPage == null) return new ArrayList<>();
        return landingPage.getClickToAction().getStorePackages();
    }

    public void setShowReplayButton(int showReplayButton) {
        if (landingPage != null) {
            landingPage.setShowReplayButton(showReplayButton);
        }
    }

    public boolean isShowReplayButton() {
        if (landingPage == null) return false;
        return landingPage.isShowReplayButton();
    }

    public List<String> getVideoPresentSdkTrackers() {
        if (videoConfig == null) return new ArrayList<>();
        return videoConfig.getPresentSdkTrackers();
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }


    public boolean isSourceDefault() {
        return source == 0;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getAddJs() {
        return addJs;
    }

    public void setAddJs(String addJs) {
        this.addJs = addJs;
    }

    public boolean isSourceSpecial() {
        return source == -1915059772;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    // 原生广告

    public boolean isNativeHtml() {
        if (nativeAd == null) return false;
        return nativeAd.isHtmlType();
    }

    public boolean isNativeMaterial() {
        if (nativeAd == null) return false;
        return nativeAd.isMaterialType();
    }

    /**
     * Native material getters give an empty string when there is no native part.
     */
    public String getNativeMaterialTitle() {
        if (nativeAd == null) return "";
        return nativeAd.getMaterialTitle();
    }

    public String getNativeMaterialIcon() {
        if (nativeAd == null) return "";
        return nativeAd.getMaterialIcon();
    }

    /**
     * Returns 0 when there is no native part, while NativeAdInfo.getRatio returns -1 when it has
     * no ratio, so callers can see two different values for a missing ratio.
     */
    public Double getNativeRatio() {
        if (nativeAd == null) return 0d;
        return nativeAd.getRatio();
    }

    public String getNativeMaterialImage() {
        if (nativeAd == null) return "";
        return nativeAd.getMaterialImage();
    }

    public String getNativeMaterialDesc() {
        if (nativeAd == null) return "";
        return nativeAd.getMaterialDesc();
    }

    public String getNativeMaterialVideo() {
        if (nativeAd == null) return "";
        return nativeAd.getMaterialVideo();
    }

    public void setNativeMaterialVideo(String src) {
        if (nativeAd != null) {
            nativeAd.setMaterialVideo(src);
        }
    }

    public String getNativeMaterialPlayableButton() {
        if (nativeAd == null) return "";
        return nativeAd.getMaterialPlayableButton();
    }

    public String getNativeHtmlContent() {
        if (nativeAd == null) return "";
        return nativeAd.getHtmlContent();
    }

    public String getNativeLandingCode() {
        if (nativeAd == null) return "";
        return nativeAd.getNativeLandingCode();
    }

    /**
     * Rewrites every occurrence of url in the native landing code; nothing changes when that code
     * or localUrl is empty.
     */
    public void replaceNativeLandingCode(String url, String localUrl) {
        if (nativeAd != null) {
            nativeAd.replaceNativeLandingCode(url, localUrl);
        }
    }

    public List<String> getNativeImpTrackers() {
        if (nativeAd == null) return new ArrayList<>();
        return nativeAd.getImpTrackers();
    }

    public List<String> getNativeClickTrackers() {
        if (nativeAd == null) return new ArrayList<>();
        return nativeAd.getClickTrackers();
    }

    public List<String> getNativeDownloadTrackers() {
        if (nativeAd == null) return new ArrayList<>();
        return nativeAd.getDownloadTrackers();
    }

    /**
     * Example: source 1 with protocol 1 is enabled; source 1 with protocol null or 2, or any other
     * source, is not.
     */
    public boolean isVideoAdEnabled() {
        return source == 1 && protocol != null && protocol == 1;
    }

    public String getPrivacyPolicyJs() {
        return privacyPolicyJs;
    }

    /**
     * Reads the landing page's own privacy_policy_js, which is separate from the top-level
     * privacyPolicyJs returned by getPrivacyPolicyJs.
     */
    public String getLandingPrivacyPolicyJs() {
        if (landingPage == null) return "";
        return landingPage.getPrivacyPolicyJs();
    }

    public BannerAd getBannerAd() {
        return bannerAd;
    }

    public FloatButton getFloatButton() {
        return floatButton;
    }

    public String getFloatButtonUrl() {
        if (floatButton == null) return null;
        return floatButton.getUrl();
    }

    public void setFloatButtonLocalPath(String path) {
        if (floatButton == null) return;
        floatButton.setLocalPath(path);
    }

    /**
     * Gives 0 without a float button; otherwise gives FloatButton's width divided by height.
     */
    public float getFloatButtonAspect() {
        if (floatButton == null) return 0;
        return floatButton.getAspectRatio();
    }

    public HtmlAdInfo getWindowVideo() {
        return windowVideo;
    }

    /**
     * The window video URL is read through HtmlAdInfo.getHtml.
     */
    public String getWindowVideoUrl() {
        if (windowVideo == null) return null;
        return windowVideo.getHtml();
    }

    public void setWindowVideoCachePath(String path) {
        if (windowVideo == null) return;
        windowVideo.setCachePath(path);
    }


    public List<String> getWindowVideoDownloadStartTrackers() {
        if (windowVideo == null) return new ArrayList<>();
        return windowVideo.getMaterielDownloadStartTrackers();
    }


    public List<String> getWindowVideoDownloadEndTrackers() {
        if (windowVideo == null) return new ArrayList<>();
        return windowVideo.getMaterielDownloadEndTrackers();
    }

    /**
     * Gives 0 when there is no window video part.
     */
    public float getWindowVideoAspect() {
        if (windowVideo == null) return 0;
        return windowVideo.getWidthHeightRatio();
    }
}
