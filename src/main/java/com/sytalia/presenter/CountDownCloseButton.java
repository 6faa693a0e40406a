/*
 * Shows a timed close control over other content: a FrameLayout that stacks a cropped image, a
 * white countdown label and a text view used as the click target. The constructor takes the given
 * config (or a default one), loads a bundled close image, and starts async downloads of an
 * optional custom close image and background image, which fill their fields whenever they arrive.
 * After setCount, startCountdown shows the background and ticks once per second; at zero the label
 * hides, the click target is wired, and the close image appears. applyLayout needs the view
 * already attached with FrameLayout params, and positions it through computePlacement. Clicks are
 * debounced before reaching the listener.
 */
package com.sytalia.presenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytalia.entity.CloseButton;
import com.sytalia.net.RequestManager;
import com.sytalia.network.AdError;
import com.sytalia.network.request.ImageLoader;
import com.sytalia.utils.Logger;
import com.sytalia.utils.ViewUtils;

import java.util.Locale;

@SuppressLint("ViewConstructor, not public custom view, so only one ViewConstructor is ok.")
public class CountDownCloseButton extends FrameLayout implements View.OnClickListener {

    /**
     * The bundled asset is the fallback whenever no custom close image has been downloaded; it is
     * chosen in showCloseButton and at the end of the countdown.
     */
    private Bitmap defaultCloseImage, downloadedCloseImage;
    /**
     * Stays null until its download succeeds, so a countdown started earlier shows no background
     * image.
     */
    private Bitmap backgroundImage;
    private TextView countdownText;
    private ImageView closeImage;
    private TextView closeButton;

    /**
     * Whole seconds to count down, set by setCount and read once by startCountdown.
     */
    private int countdown;
    /**
     * Time in ms from SystemClock.elapsedRealtime of the last click passed on; at 0 the first
     * click always passes, since uptime far exceeds 300 ms.
     */
    private long lastClickTime = 0;

    private OnClickListener closeClickListener;
    private @NonNull
    CloseButton config;
    /**
     * Screen density used by toPixels to turn config dp values into pixels.
     */
    private float density;

    public CountDownCloseButton(Context context, CloseButton buttonConfig) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        // set config，if we don't get one, we create a default one.
        config = (buttonConfig == null) ? new CloseButton() : buttonConfig;

        // load from asset
        defaultCloseImage = ViewUtils.loadAssetBitmap(context, "zp_force_close_button.png");

        closeImage = new ImageView(context);
        closeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        closeButton = new TextView(context);
        countdownText = new TextView(context);
        // compute the text size from the button height.
        countdownText.setTextSize(config.getCloseButtonHeight() / 2.0f);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setGravity(Gravity.CENTER);
        // Add order sets z-order, so the text-view click target sits on top and receives touches
        // over the image and label.
        addView(closeImage);
        addView(countdownText);
        addView(closeButton);
        // close button image url exist,load it.
        if (!TextUtils.isEmpty(config.getCloseImageUrl())) {
            // download image and set, if any error occur, it is only logged.
            RequestManager.getImageLoader().get(
                    config.getCloseImageUrl(), new ImageLoader.ImageLoadListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageResult imageResult, boolean posted) {
                            // Only stored here; it takes effect the next time showCloseButton or
                            // the end of the countdown picks a close image.
                            downloadedCloseImage = imageResult.getBitmap();
                        }

                        @Override
                        public void onErrorResponse(AdError error) {
                            Logger.error("CountDownCloseButton", "download close button error", error);
                        }
                    });
        }
        // background image url exist, load it.
        if (!TextUtils.isEmpty(config.getCloseBackgroundUrl())) {
            RequestManager.getImageLoader().get(
                    config.getCloseBackgroundUrl(),
                    new ImageLoader.ImageLoadListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageResult imageResult, boolean posted) {
                            backgroundImage = imageResult.getBitmap();
                        }

                        @Override
                        public void onErrorResponse(AdError error) {
                            Logger.error(
                                    "CountDownCloseButton",
                                    "download close button background image error",
                                    error);
                        }
                    });
        }
    }

    /**
     * A null bitmap only sets a transparent background color and leaves any image already shown in
     * place.
     */
    void setCloseButtonImage(Bitmap bitmap) {
        if (bitmap == null) {
            closeImage.setBackgroundColor(Color.TRANSPARENT);
        } else {
            closeImage.setImageBitmap(bitmap);
        }
    }

    void setCount(int count) {
        countdown = count;
    }

    /**
     * Example: setCount(3) shows "3", then "2" and "1" a second apart, and the close image is
     * shown and clicks are enabled about 3 s after the call; a count of 0 or less enables closing
     * at once.
     */
    public void startCountdown() {
        setCloseButtonImage(backgroundImage);
        setVisibility(VISIBLE);
        updateCountdown(countdown);
    }

    /**
     * Skips the countdown and shows the close image directly, preferring the downloaded one, but
     * does not attach the click handler; only the countdown reaching zero does that.
     */
    public void showCloseButton() {
        setCloseButtonImage(downloadedCloseImage != null ? downloadedCloseImage : defaultCloseImage);
        setVisibility(VISIBLE);
    }


    /**
     * 设置关闭监听器
     */
    void setCloseClickedListener(OnClickListener listener) {
        closeClickListener = listener;
    }

    /**
     * Each tick re-posts itself on the label with seconds - 1 and a 1000 ms delay, so the chain
     * stops only when the value reaches zero; clicks stay detached until then.
     */
    private void updateCountdown(final int seconds) {
        if (seconds <= 0) {
            countdownText.setVisibility(GONE);
            closeButton.setOnClickListener(this);
            setCloseButtonImage(downloadedCloseImage != null ? downloadedCloseImage : defaultCloseImage);
        } else {
            countdownText.setVisibility(VISIBLE);
            closeButton.setOnClickListener(null);
            countdownText.setText(String.format(Locale.CHINA, "%d", seconds));
            countdownText.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            updateCountdown(seconds - 1);
                        }
                    },
                    1000);
        }
    }

    @Override
    public void onClick(View view) {
        // A click within 300 ms of the last accepted one is dropped, so a double tap calls the
        // listener once.
        if (SystemClock.elapsedRealtime() - lastClickTime < 300) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        // hand click callback
        if (closeClickListener != null) {
            closeClickListener.onClick(view);
        }
    }

    /**
     * apply layout config. Note: must called in main thread.
     */
    public void applyLayout(String orientationStr, int angle) {
        // The cast below requires the parent to give FrameLayout params; if the view has no params
        // yet, nothing is changed.
        Placement placement = computePlacement(orientationStr, angle, config.getPosition());
        // set the parent's position.
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        if (layoutParams != null) {
            layoutParams.gravity = placement.gravity;
            // use the configured maximum size.
            layoutParams.height = toPixels(config.getMaxHeight());
            layoutParams.width = toPixels(config.getMaxWidth());
            // update margin
            int margins = toPixels(config.getMargin());
            layoutParams.setMargins(margins, margins, margins, margins);

            setLayoutParams(layoutParams);

            // Only the countdown digits rotate with the placement; the image and click target stay
            // unrotated.
            countdownText.setRotation(placement.rotation);

            // Children added with addView carry FrameLayout params, so their sizes are edited in
            // place and applied by the requestLayout calls below.
            LayoutParams contentLayoutParams = (LayoutParams) closeImage.getLayoutParams();
            if (contentLayoutParams != null) {
                // content view will set to center of close close view.
                contentLayoutParams.gravity = Gravity.CENTER;

                // content size computed by close_button size.
                contentLayoutParams.height = toPixels(config.getCloseButtonHeight());
                contentLayoutParams.width = toPixels(config.getCloseButtonWidth());
            }

            // compute close button's size
            LayoutParams closeLayoutParams = (LayoutParams) closeButton.getLayoutParams();
            if (closeLayoutParams != null) {
                closeLayoutParams.gravity = Gravity.CENTER;
                closeLayoutParams.height = toPixels(config.getCloseAreaHeight());
                closeLayoutParams.width = toPixels(config.getCloseAreaWidth());
            }

            closeImage.requestLayout();
            closeButton.requestLayout();
        }
    }

    /**
     * An empty orientation or "PORTRAIT" maps position "1" to top-left, "3" to bottom-right, "4"
     * to bottom-left and anything else to top-right with no rotation. Otherwise angle 90 turns the
     * corners (for example "1" becomes top-right) with rotation 90, angle -1 turns them the other
     * way (for example "1" becomes bottom-left) with rotation -90, and any other angle falls back
     * to top-right unrotated.
     */
    Placement computePlacement(String orientationStr, int angle, String position) {
        Placement placement = new Placement();
        if (TextUtils.isEmpty(orientationStr)) {
            placement.rotation = 0;

            if (TextUtils.equals(position, "1")) {
                placement.gravity = Gravity.TOP | Gravity.LEFT;
            } else if (TextUtils.equals(position, "3")) {
                placement.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            } else if (TextUtils.equals(position, "4")) {
                placement.gravity = Gravity.BOTTOM | Gravity.LEFT;
            } else {
                placement.gravity = Gravity.TOP | Gravity.RIGHT;
            }
        } else {
            if (TextUtils.equals(orientationStr, "PORTRAIT")) {
                if (TextUtils.equals(position, "1")) {
                    placement.gravity = Gravity.TOP | Gravity.LEFT;
                } else if (TextUtils.equals(position, "3")) {
                    placement.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                } else if (TextUtils.equals(position, "4")) {
                    placement.gravity = Gravity.BOTTOM | Gravity.LEFT;
                } else {
                    placement.gravity = Gravity.TOP | Gravity.RIGHT;
                }

                placement.rotation = 0;
            } else {
                if (angle == 90) {
                    if (TextUtils.equals(position, "1")) {
                        placement.gravity = Gravity.TOP | Gravity.RIGHT;
                    } else if (TextUtils.equals(position, "3")) {
                        placement.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    } else if (TextUtils.equals(position, "4")) {
                        placement.gravity = Gravity.TOP | Gravity.LEFT;
                    } else {
                        placement.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    }

                    placement.rotation = 90;
                } else {
                    if (angle == -1) {
                        if (TextUtils.equals(position, "1")) {
                            placement.gravity = Gravity.BOTTOM | Gravity.LEFT;
                        } else if (TextUtils.equals(position, "3")) {
                            placement.gravity = Gravity.TOP | Gravity.RIGHT;
                        } else if (TextUtils.equals(position, "4")) {
                            placement.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                        } else {
                            placement.gravity = Gravity.TOP | Gravity.LEFT;
                        }

                        placement.rotation = -90;
                    } else {
                        placement.gravity = Gravity.TOP | Gravity.RIGHT;
                        placement.rotation = 0;
                    }
                }
            }
        }

        return placement;
    }

    /**
     * Result holder for computePlacement: gravity flags for the whole view and rotation in degrees
     * for the countdown label.
     */
    static class Placement {

        int gravity;
        int rotation;
    }

    /**
     * Truncates toward zero, for example 25 dp at density 2.75 gives 68.75, stored as 68 px.
     */
    private int toPixels(int dp) {
        return (int) (dp * density);
    }
}
