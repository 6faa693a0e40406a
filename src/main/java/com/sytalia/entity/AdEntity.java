/*
 * Holds the data for one ad as nested sub-objects (video, landing page, native, banner, tracker,
 * interval, float button, window video, close button) plus a few flat fields, and gives callers
 * flat accessors that reach into those sub-objects. Every delegating accessor first checks its
 * sub-object for null and then falls back to a fixed value: a new empty list, null or "", -1 or 0,
 * false, or the interval defaults 30 and 60. Most sub-objects are created when the entity is
 * built, but banner and closeButton start null. Setters on a missing sub-object do nothing and
 * report no error.
 */
package com.sytalia.entity;

import com.sytalia.common.json.annotation.FieldKey;

import java.util.ArrayList;
import java.util.List;

public class AdEntity {

    /**
     * adType is read only by isDefaultAdType, isSpecialAdType and isVideoProtocolAd; as an int it
     * starts at 0, so an entity whose type was never set counts as the default type.
     */
    @FieldKey(name = "source")
    private int adType;
    @FieldKey(name = "add_js")
    private String addJs;
    @FieldKey(name = "video")
    VideoInfo video = new VideoInfo();
    @FieldKey(name = "landing_page")
    LandingPageInfo landingPage = new LandingPageInfo();
    @FieldKey(name = "native")
    NativeAdInfo nativeAd = new NativeAdInfo();
    /**
     * Unlike most sibling sub-objects, banner has no initializer, so it and getBanner() stay null
     * until something assigns it.
     */
    @FieldKey(name = "banner")
    BannerInfo banner;
    @FieldKey(name = "tracker")
    TrackerInfo tracker = new TrackerInfo();
    @FieldKey(name = "interval")
    IntervalInfo interval = new IntervalInfo();
    @FieldKey(name = "float_button")
    FloatButtonInfo floatButton = new FloatButtonInfo();
    @FieldKey(name = "window_video")
    WindowVideoEntity windowVideo = new WindowVideoEntity();
    /**
     * protocol is a boxed Integer so that an absent value stays null; isVideoProtocolAd checks it
     * for null before comparing.
     */
    @FieldKey(name = "protocol")
    Integer protocol;
    @FieldKey(name = "privacy_policy_js")
    String privacyPolicyJs;

    private String title;
    private String description;

    /**
     * closeButton also starts null, and applyCloseButton passes it to the video object as it is,
     * null included.
     */
    @FieldKey(name = "close_button")
    CloseButtonInfo closeButton;

    /**
     * Setters that go through a sub-object do nothing when that sub-object is null, so the value
     * is dropped without any error.
     */
    public void setVideoUrl(String url) {
        if (this.video != null) {
            this.video.setUrl(url);
        }
    }

    /**
     * Copies the close-button settings into the video object; call it only after closeButton has
     * been filled, because before that a null is passed.
     */
    public void applyCloseButton() {
        if (this.video != null) {
            this.video.applyCloseButton(this.closeButton);
        }
    }

    public void setVideoPath(String videoPath) {
        if (this.video == null) {
            return;
        }
        this.video.setPath(videoPath);
    }

    public void setLandingUrl(String url) {
        if (this.landingPage == null) {
            return;
        }
        this.landingPage.setUrl(url);
    }

    /**
     * List getters fall back to a new empty list only when the sub-object itself is null; whatever
     * the sub-object returns is passed through unchanged.
     */
    public List<String> getLandingTrackers() {
        if (this.landingPage == null) {
            return new ArrayList<String>(0);
        }
        return this.landingPage.getTrackers();
    }

    public List<String> getLandingUrls() {
        if (this.landingPage == null) {
            return new ArrayList<String>(0);
        }
        return this.landingPage.getUrls();
    }

    public void setLandingPath(String landingPath) {
        if (this.landingPage != null) {
            this.landingPage.setPath(landingPath);
        }
    }

    public VideoInfo getVideo() {
        return this.video;
    }

    public List<String> getVideoDownloadEndTrackers() {
        if (this.video == null) {
            return new ArrayList<String>();
        }
        return this.video.getDownloadEndTrackers();
    }

    public List<String> getVideoDownloadStartTrackers() {
        if (this.video == null) {
            return new ArrayList<String>();
        }
        return this.video.getDownloadStartTrackers();
    }

    /**
     * String getters such as this one fall back to null, while getLandingTitle, the native
     * getters, the tracker getters and getLandingSource fall back to "", so callers must handle
     * both.
     */
    public String getVideoUrl() {
        if (this.video == null) {
            return null;
        }
        return this.video.getUrl();
    }

    public List<String> getVideoPlayedTrackers() {
        if (this.video == null) {
            return new ArrayList<String>();
        }
        return this.video.getPlayedTrackers();
    }

    public List<String> getVideoFailTrackers() {
        if (this.video == null) {
            return new ArrayList<String>();
        }
        return this.video.getFailTrackers();
    }

    public String getVideoCachePath() {
        if (this.video == null) {
            return null;
        }
        return video.getCachePath();
    }

    public String getLandingUrl() {
        if (this.landingPage == null) {
            return null;
        }
        return this.landingPage.getUrl();
    }

    public List<String> getLandingStartTrackers() {
        if (this.landingPage == null) {
            return new ArrayList<String>();
        }
        return this.landingPage.getStartTrackers();
    }

    public List<String> getLandingEndTrackers() {
        if (this.landingPage == null) {
            return new ArrayList<String>();
        }
        return this.landingPage.getEndTrackers();
    }

    public List<String> getLandingClickTrackers() {
        if (this.landingPage == null) {
            return new ArrayList<String>();
        }
        return this.landingPage.getClickTrackers();
    }

    public String getLandingPath() {
        if (this.landingPage == null) {
            return null;
        }
        return this.landingPage.getPath();
    }

    /**
     * Only landingPage is null-checked here, so this method and isLandingEnabled,
     * setLandingTargetUrl, getLandingTitle and getLandingVideoTrackers need
     * landingPage.getTarget() to be non-null whenever landingPage exists.
     */
    public String getLandingTargetUrl() {
        if (landingPage == null) {
            return null;
        }
        return this.landingPage.getTarget().getTargetUrl();
    }

    public boolean isLandingEnabled() {
        if (landingPage == null) {
            return false;
        }
        return this.landingPage.getTarget().isEnabled();
    }

    public void setLandingTargetUrl(String imageUrl) {
        if (this.landingPage == null) {
            return;
        }
        this.landingPage.getTarget().setTargetUrl(imageUrl);
    }

    public String getLandingTitle() {
        if (landingPage == null) {
            return "";
        }
        return landingPage.getTarget().getTitle();
    }

    /**
     * Size and duration getters return -1 for a missing video, which keeps that case apart from a
     * real zero.
     */
    public int getVideoDuration() {
        if (video == null) {
            return -1;
        }
        return video.getDuration();
    }

    /**
     * Both dimensions must be strictly positive: a missing video gives -1 and -1, and width 0 with
     * height 720 also gives false.
     */
    public boolean hasValidVideoSize() {
        return getVideoHeight() > 0 && getVideoWidth() > 0;
    }

    public void setVideoDuration(int duration) {
        if (video != null) {
            video.setDuration(duration);
        }
    }

    public int getVideoWidth() {
        if (video == null) {
            return -1;
        }
        return video.getWidth();
    }

    public void setVideoWidth(int width) {
        if (video != null) {
            video.setWidth(width);
        }
    }

    public int getVideoHeight() {
        if (video == null) {
            return -1;
        }
        return video.getHeight();
    }

    public void setVideoHeight(int height) {
        if (video != null) {
            video.setHeight(height);
        }
    }

    public String getTrackerStartUrl() {
        if (tracker == null) {
            return "";
        }
        return tracker.getStartUrl();
    }

    public String getTrackerStartUrlFor(String platform) {
        if (tracker == null) {
            return "";
        }
        return tracker.getStartUrlFor(platform);
    }

    public String getTrackerEndUrl() {
        if (tracker == null) {
            return "";
        }
        return tracker.getEndUrl();
    }

    public String getTrackerEndUrlFor(String platform) {
        if (tracker == null) {
            return "";
        }
        return tracker.getEndUrlFor(platform);
    }

    /**
     * The defaults of 30 and 60 apply only when interval is null; when an interval object exists,
     * its own values are returned, even zero.
     */
    public int getShowIntervalSeconds() {
        if (interval == null) {
            return 30;
        }
        return interval.getShowIntervalSeconds();
    }

    public int getCloseIntervalSeconds() {
        if (interval == null) {
            return 60;
        }
        return interval.getCloseIntervalSeconds();
    }

    public List<String> getLandingVideoTrackers() {
        if (landingPage == null) {
            return new ArrayList<>();
        }
        return this.landingPage.getTarget().getVideoTrackers();
    }

    public void setLandingType(int type) {
        if (landingPage != null) {
            landingPage.setType(type);
        }
    }

    public boolean isLandingAutoOpen() {
        if (landingPage == null) {
            return false;
        }
        return landingPage.isAutoOpen();
    }

    public List<String> getVideoPlayEndTrackers() {
        if (video == null) {
            return new ArrayList<String>();
        }
        return video.getPlayEndTrackers();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * True for adType 0, which is also the starting value of the int field.
     */
    public boolean isDefaultAdType() {
        return adType == 0;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public String getAddJs() {
        return addJs;
    }

    public void setAddJs(String js) {
        this.addJs = js;
    }

    /**
     * Matches one exact fixed value of adType; any other value, including 0, returns false.
     */
    public boolean isSpecialAdType() {
        return adType == -1915059772;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Native ads
     */
    public boolean isNativeClickable() {
        if (nativeAd == null) {
            return false;
        }
        return nativeAd.isClickable();
    }

    public boolean isNativeShowClose() {
        if (nativeAd == null) {
            return false;
        }
        return nativeAd.isShowClose();
    }

    public String getNativeTitle() {
        if (nativeAd == null) {
            return "";
        }
        return nativeAd.getTitle();
    }

    public String getNativeDesc() {
        if (nativeAd == null) {
            return "";
        }
        return nativeAd.getDesc();
    }

    /**
     * Returns a boxed Double: the 0.0 fallback is autoboxed, and whatever the native object
     * returns is passed through as it is.
     */
    public Double getNativeRating() {
        if (nativeAd == null) {
            return 0.0d;
        }
        return nativeAd.getRating();
    }

    public String getNativeIconUrl() {
        if (nativeAd == null) {
            return "";
        }
        return nativeAd.getIconUrl();
    }

    public String getNativeImageUrl() {
        if (nativeAd == null) {
            return "";
        }
        return nativeAd.getImageUrl();
    }

    public String getNativeButtonText() {
        if (nativeAd == null) {
            return "";
        }
        return nativeAd.getButtonText();
    }

    public void setNativeTitle(String imageUrl) {
        if (nativeAd != null) {
            nativeAd.setTitle(imageUrl);
        }
    }

    public String getNativeBrand() {
        if (nativeAd == null) {
            return "";
        }
        return nativeAd.getBrand();
    }

    public String getNativeDownloadUrl() {
        if (nativeAd == null) {
            return "";
        }
        return nativeAd.getDownloadUrl();
    }

    public String getNativeDeepLink() {
        if (nativeAd == null) {
            return "";
        }
        return nativeAd.getDeepLink();
    }

    public void setNativeTracker(String key, String value) {
        if (nativeAd != null) {
            nativeAd.setTracker(key, value);
        }
    }

    public List<String> getNativeStartTrackers() {
        if (nativeAd == null) {
            return new ArrayList<String>();
        }
        return nativeAd.getStartTrackers();
    }

    public List<String> getNativeEndTrackers() {
        if (nativeAd == null) {
            return new ArrayList<String>();
        }
        return nativeAd.getEndTrackers();
    }

    public List<String> getNativeClickTrackers() {
        if (nativeAd == null) {
            return new ArrayList<String>();
        }
        return nativeAd.getClickTrackers();
    }

    /**
     * Needs adType 1 and protocol 1 together. The null test runs first so the unboxing in protocol
     * == 1 cannot throw; for example, adType 1 with protocol null gives false.
     */
    public boolean isVideoProtocolAd() {
        return adType == 1 && protocol != null && protocol == 1;
    }

    public String getPrivacyPolicyJs() {
        return privacyPolicyJs;
    }

    public String getLandingSource() {
        if (landingPage == null) {
            return "";
        }
        return landingPage.getSource();
    }

    /**
     * Returns the live sub-object, or null when it was never assigned.
     */
    public BannerInfo getBanner() {
        return banner;
    }

    public FloatButtonInfo getFloatButton() {
        return floatButton;
    }

    public String getFloatButtonUrl() {
        if (floatButton == null) {
            return null;
        }
        return floatButton.getUrl();
    }

    public void setFloatButtonUrl(String url) {
        if (floatButton == null) {
            return;
        }
        floatButton.setUrl(url);
    }

    /**
     * Float getters return 0 for a missing sub-object, unlike the video size getters, which return
     * -1.
     */
    public float getFloatButtonRatio() {
        if (floatButton == null) {
            return 0;
        }
        return floatButton.getRatio();
    }

    public WindowVideoEntity getWindowVideo() {
        return windowVideo;
    }

    public String getWindowVideoHtml() {
        if (windowVideo == null) {
            return null;
        }
        return windowVideo.getHtml();
    }

    public void setWindowVideoCachePath(String path) {
        if (windowVideo == null) {
            return;
        }
        windowVideo.setCachePath(path);
    }

    /**
     * The fallback covers only a missing windowVideo; WindowVideoEntity's tracker lists have no
     * initializer, so these getters can still return null.
     */
    public List<String> getWindowStartTrackers() {
        return windowVideo == null ? new ArrayList<>() : windowVideo.getMaterielDownloadStartTrackers();
    }

    public List<String> getWindowEndTrackers() {
        return windowVideo == null ? new ArrayList<>() : windowVideo.getMaterielDownloadEndTrackers();
    }

    /**
     * width and height are stored as int in WindowVideoEntity and widened to float here.
     */
    public float getWindowWidth() {
        if (windowVideo == null) {
            return 0;
        }
        return windowVideo.getWidth();
    }

    public float getWindowHeight() {
        if (windowVideo == null) {
            return 0;
        }
        return windowVideo.getHeight();
    }

}
