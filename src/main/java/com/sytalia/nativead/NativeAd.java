/*
 * createAdView inflates a layout through the renderer. renderAdView then either feeds HTML to a
 * NativeAdExpressView or binds material and click handlers to a plain view tree. notifyImpressed
 * and notifyDisappear start or pause video as the view shows and hides, and the impression is
 * reported once, never after destroy. Clicks report trackers, then open a landing page, present
 * the session's ad, or start a download or app-store visit, depending on their source.
 */
package com.sytalia.nativead;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import com.sytalia.SytaLia;
import com.sytalia.entity.AdConfig;
import com.sytalia.listener.NativeItemActionListener;
import com.sytalia.net.TrackingReporter;
import com.sytalia.presenter.NativeAdLandingPageActivity;
import com.sytalia.utils.SystemUtils;
import com.sytalia.utils.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Holds the config of a loaded native ad and binds it to its views.
 */
public class NativeAd {
    /**
     * Never null: when no renderer is given, a NativeAdRender built with null is used instead.
     */
    private final NativeAdRender renderer;

    private AdConfig adData;
    /**
     * Receives clicks from an express view. Video and button clicks are handled against the view
     * held in expressViewRef, while cover clicks use the view passed in.
     */
    private final NativeItemActionListener itemActionListener = new NativeItemActionListener() {
        @Override
        public void onReady() {

        }

        @Override
        public void onVideoClicked(View adView) {
            handleVideoClick(expressViewRef.get());
        }

        @Override
        public void onButtonClicked(View adView) {
            handleButtonClick(expressViewRef.get());
        }

        @Override
        public void onCoverImageClicked(View adView) {
            handleCoverClick(adView);
        }
    };
    private ImpressionDetector impressionDetector;
    private final SytaLia adManager;
    /**
     * Set on the first impression that passes the checks in notifyImpressed, so the listener and
     * the impression trackers fire once per ad.
     */
    private boolean impressionReported;
    private boolean destroyed;
    /**
     * Set when the express view starts playing or when a VideoView finishes. Once it is true,
     * notifyImpressed shows the main image instead of restarting the video.
     */
    private boolean videoCompleted;
    private NativeEventListener eventListener;

    /**
     * Starts at 0, so video is muted until setVolume raises it. The value is applied only in the
     * prepared callback.
     */
    private float volume = 0.f;
    /**
     * Weak, so holding this ad does not keep its express view alive. It starts empty, so get()
     * returns null until renderAdView stores an express view.
     */
    private WeakReference<NativeAdExpressView> expressViewRef;

    public NativeAd(AdConfig adData, NativeAdRender renderer, ImpressionDetector impressionDetector) {
        this.adData = adData;
        this.impressionDetector = impressionDetector;
        adManager = SytaLia.getInstance();
        expressViewRef = new WeakReference<>(null);

        if (renderer != null) {
            this.renderer = renderer;
        } else {
            this.renderer = new NativeAdRender(null);
            Log.e("NativeAd", "native ads need to set up NativeAdRender to render the ad content.");
        }
    }

    /**
     * Unlike the other constructor, this one always uses a NativeAdRender built with null and logs
     * nothing.
     */
    public NativeAd(AdConfig adData, ImpressionDetector impressionDetector) {
        this.adData = adData;
        this.impressionDetector = impressionDetector;
        this.renderer = new NativeAdRender(null);
        expressViewRef = new WeakReference<>(null);
        adManager = SytaLia.getInstance();
    }

    public ViewBinder.NativeViewHolder getNativeViewHolder(View view) {
        return renderer.getViewHolder(view);
    }

    public double getRatios() {
        return adData.getNativeRatio();
    }


    /**
     * Sets the volume of the video.
     *
     * @param volume clamped to the range 0.0f to 1.0f
     */
    public void setVolume(float volume) {
        // For example, 1.5 is stored as 1 and -0.2 as 0. The field is read only when a player is
        // prepared, so a video already running keeps its old volume.
        if (volume < 0) {
            this.volume = 0f;
        } else if (volume > 1) {
            this.volume = 1f;
        } else {
            this.volume = volume;
        }
    }

    /**
     * Stops the impression tracking of this ad; later calls do nothing.
     */
    public void destroy() {
        if (destroyed) {
            return;
        }

        // Stopping the detector ends impression tracking, and the destroyed flag also makes
        // notifyImpressed skip its reporting.
        impressionDetector.stop();
        destroyed = true;
    }

    public void setNativeEventListener(NativeEventListener listener) {
        this.eventListener = listener;
    }

    public View createAdView(@NonNull Context context, @Nullable ViewGroup viewGroup) {
        return renderer.inflateLayout(context, viewGroup);
    }

    public void renderAdView(View adView) {
        impressionDetector.monitor(adView);

        if (adView instanceof NativeAdExpressView) {
            NativeAdExpressView expressView = (NativeAdExpressView) adView;
            expressViewRef = new WeakReference<>(expressView);
            expressView.setWidthHeightRatio(adData.getNativeRatio().floatValue());
            expressView.loadData(adData.getNativeHtmlContent());
            expressView.setNativeItemActionListener(itemActionListener);
        } else {
            Button button = renderer.bindAd(adView, adData);

            bindClickListeners(
                    adView,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleCoverClick(view);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleVideoClick(view);
                        }
                    });

            // Set after the tree walk, so if the button sits inside adView, the cover handler it
            // got there is replaced by the button handler.
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleButtonClick(view);
                    }
                });
            }
        }
    }

    /**
     * Walks the view tree depth first. Each VideoView gets a touch listener for video clicks, each
     * other view is made clickable with the cover listener, and each ViewGroup passes both
     * listeners on to its children.
     */
    private void bindClickListeners(View view, final View.OnClickListener listener, final View.OnClickListener videoListener) {
        if (view instanceof VideoView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // 视频点击事件当手指抬起时才回调。
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        videoListener.onClick(view);
                    }
                    // Returning false leaves the touch unconsumed, so the VideoView's own touch
                    // handling still runs.
                    return false;
                }
            });
        } else {
            view.setClickable(true);
            view.setOnClickListener(listener);
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View childView = group.getChildAt(i);
                bindClickListeners(childView, listener, videoListener);
            }
        }
    }

    /**
     * Pauses inline video only when it is playing and can pause, swapping it for the main image. A
     * view with no holder is ignored.
     */
    public void notifyDisappear(View adView) {
        ViewBinder.NativeViewHolder viewHolder = renderer.getViewHolder(adView);

        if (viewHolder == null) {
            return;
        }

        if (viewHolder.videoView != null && viewHolder.videoView.isPlaying() && viewHolder.videoView.canPause()) {
            ViewUtils.setVisibilitySafely(viewHolder.videoView, View.GONE);
            viewHolder.videoView.pause();
            ViewUtils.setVisibilitySafely(viewHolder.mainImageView, View.VISIBLE);
        }
    }

    public void notifyImpressed(final View adView) {
        NativeAdExpressView expressView = expressViewRef.get();
        // Express playback starts only once the page has signalled it can play. videoCompleted is
        // set right after, so later impressions do not replay it.
        if (expressView != null && expressView.canPlay() && !videoCompleted) {
            expressView.play();
            videoCompleted = true;
        }

        final ViewBinder.NativeViewHolder viewHolder = renderer.getViewHolder(adView);

        // Plain-view video runs only when the holder has a VideoView and the ad has a non-empty
        // material video URL.
        if (viewHolder != null && viewHolder.videoView != null && !TextUtils.isEmpty(adData.getNativeMaterialVideo())) {
            if (videoCompleted) {
                ViewUtils.setVisibilitySafely(viewHolder.videoView, View.GONE);
                ViewUtils.setVisibilitySafely(viewHolder.mainImageView, View.VISIBLE);
            } else if (!viewHolder.videoView.isPlaying()) {
                ViewUtils.setVisibilitySafely(viewHolder.videoView, View.VISIBLE);
                viewHolder.videoView.start();
                viewHolder.videoView.setOnPreparedListener(createPreparedListener());
                viewHolder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        ViewUtils.setVisibilitySafely(viewHolder.videoView, View.GONE);
                        ViewUtils.setVisibilitySafely(viewHolder.mainImageView, View.VISIBLE);
                        viewHolder.videoView.setOnErrorListener(null);
                        // Returning true marks the error handled, so MediaPlayer does not go on to
                        // call the completion listener.
                        return true;
                    }
                });
                viewHolder.videoView.setOnCompletionListener(createCompletionListener());
                ViewUtils.setVisibilitySafely(viewHolder.mainImageView, View.GONE);
            }
        }

        // The video handling above runs on every call; only the reporting below is limited to the
        // first impression before destroy.
        if (impressionReported || destroyed) {
            return;
        }

        if (eventListener != null) {
            eventListener.onAdImpressed(adView);
        }
        impressionReported = true;

        // impress
        TrackingReporter.report(adView.getContext(), adData.getNativeImpTrackers(), null);
    }

    private MediaPlayer.OnPreparedListener createPreparedListener() {
        return new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setVolume(volume, volume);
            }
        };
    }

    private MediaPlayer.OnCompletionListener createCompletionListener() {
        return new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoCompleted = true;
            }
        };
    }

    /**
     * Reports click trackers, then opens the landing page when the ad has a landing code,
     * otherwise takes the download or store path, and finally tells the event listener.
     */
    private void handleVideoClick(View view) {
        // handle  click
        TrackingReporter.report(view.getContext(), adData.getNativeClickTrackers(), null);

        if (TextUtils.isEmpty(adData.getNativeLandingCode())) {
            startDownloadOrMarket(view.getContext());
        } else {
            NativeAdLandingPageActivity.start(view.getContext(), adData.getNativeLandingCode(), adData.getSessionId());
        }

        if (eventListener != null) {
            eventListener.onAdClicked(view);
        }
    }

    /**
     * Reports download trackers rather than click trackers. If the SDK instance says the ad for
     * this session is ready, it presents it; otherwise the download or store path runs.
     */
    private void handleButtonClick(View view) {
        // handle  click
        TrackingReporter.report(view.getContext(), adData.getNativeDownloadTrackers(), null);

        if (adManager.isAdReady(adData.getSessionId())) {
            adManager.presentAd(adData.getSessionId(), null);
        } else {
            startDownloadOrMarket(view.getContext());
        }

        if (eventListener != null) {
            eventListener.onAdClicked(view);
        }
    }

    /**
     * Always takes the download or store path after reporting click trackers, with no landing-page
     * check.
     */
    private void handleCoverClick(View adView) {
        // handle  click
        TrackingReporter.report(adView.getContext(), adData.getNativeClickTrackers(), null);

        startDownloadOrMarket(adView.getContext());

        if (eventListener != null) {
            eventListener.onAdClicked(adView);
        }
    }

    /**
     * Builtin actions download the target URL under the app name, passing the download-finished
     * trackers along, and report download-start trackers only when that call returns true. Other
     * actions open an app market with the store packages and the target URL. A toast shows when
     * either call returns false.
     */
    private void startDownloadOrMarket(Context context) {
        if (adData.isClickActionBuiltin()) {
            if (SystemUtils.downloadFileTracked(
                    context,
                    adData.getClickActionTargetUrl(),
                    adData.getClickActionAppName(),
                    adData.getDownloadFinishedTrackers()
            )
                    ) {
                TrackingReporter.report(context, adData.getDownloadStartTrackers(), null);
            } else {
                Toast.makeText(context, "Download app failed", Toast.LENGTH_SHORT).show();
            }
        } else if (!SystemUtils.openAppMarket(context, adData.getClickActionStorePackages(), adData.getClickActionTargetUrl())) {
            Toast.makeText(context, "Open App Market failed", Toast.LENGTH_SHORT).show();
        }
    }
}
