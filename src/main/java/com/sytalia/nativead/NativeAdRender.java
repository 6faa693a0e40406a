package com.sytalia.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sytalia.entity.AdConfig;
import com.sytalia.utils.ViewUtils;

import java.util.WeakHashMap;

/**
 * Makes the view of a native ad and binds the ad's materials to it. Without a {@link ViewBinder}
 * the view is a {@link NativeAdExpressView} that shows the ad's html.
 */
public class NativeAdRender {
    @Nullable
    private final ViewBinder viewBinder;

    /**
     * One holder per view, so findViewById runs only the first time a view is bound.
     */
    private final WeakHashMap<View, ViewBinder.NativeViewHolder> viewHolders = new WeakHashMap<>();

    public NativeAdRender(@Nullable ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    public View inflateLayout(@NonNull Context context, @Nullable ViewGroup parent) {
        if (viewBinder == null) {
            // The express view ignores parent.
            return new NativeAdExpressView(context);
        }
        // With attachToRoot false, the parent only supplies layout params; the caller adds the
        // view itself.
        return LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false);
    }

    @Nullable
    public ViewBinder.NativeViewHolder getViewHolder(View view) {
        // Express views get no holder, so bindAd binds nothing to them and returns null.
        if (viewBinder == null || view == null) {
            return null;
        }

        ViewBinder.NativeViewHolder holder = viewHolders.get(view);
        if (holder == null) {
            holder = ViewBinder.NativeViewHolder.fromViewBinder(view, viewBinder);
            viewHolders.put(view, holder);
        }
        return holder;
    }

    /**
     * Binds the ad's materials to the views of the ad view.
     *
     * @return the action button, or null when the layout has none
     */
    @Nullable
    public Button bindAd(View adView, AdConfig adData) {
        ViewBinder.NativeViewHolder holder = getViewHolder(adView);
        // Without an ad config nothing is bound and no button is returned.
        if (holder == null || adData == null) {
            return null;
        }

        // The title and text views are handed on even when null, unlike the image, video and
        // button views, which are checked first.
        ViewUtils.setTextSafely(holder.titleView, adData.getNativeMaterialTitle());
        ViewUtils.setTextSafely(holder.textView, adData.getNativeMaterialDesc());

        if (holder.iconImageView != null) {
            ViewUtils.loadImageInto(holder.iconImageView, adData.getNativeMaterialIcon());
        }
        if (holder.mainImageView != null) {
            ViewUtils.loadImageInto(holder.mainImageView, adData.getNativeMaterialImage());
        }
        if (holder.videoView != null) {
            ViewUtils.setVideoSource(holder.videoView, adData.getNativeMaterialVideo());
        }
        if (holder.actionButton != null) {
            ViewUtils.loadBackgroundImage(holder.actionButton, adData.getNativeMaterialPlayableButton());
        }

        // Null when the layout has no Button under actionButtonId.
        return holder.actionButton;
    }
}
