/*
 * Holds a layout resource and the ids of up to six child views of a native ad, set through
 * Builder. NativeViewHolder resolves those ids against an inflated view into typed fields. An id
 * left at 0 means there is no such view, and a view of the wrong type is logged and left null. As
 * a result, every holder field except mainView may be null.
 */
package com.sytalia.nativead;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Names the layout of a native ad and the ids of its views.
 */
public final class ViewBinder {
    /**
     * Package-private so code in this package reads the ids directly; 0 in any id field means
     * unset.
     */
    final int layoutId;
    final int titleId;
    final int textId;
    final int mainImageId;
    final int iconImageId;
    final int actionButtonId;
    final int videoViewId;

    private ViewBinder(Builder builder) {
        this.layoutId = builder.layoutId;
        this.titleId = builder.titleId;
        this.textId = builder.textId;
        this.mainImageId = builder.mainImageId;
        this.iconImageId = builder.iconImageId;
        this.actionButtonId = builder.actionButtonId;
        this.videoViewId = builder.videoViewId;
    }

    public static final class Builder {
        /**
         * Only layoutId is required; the other ids stay 0 unless set, and each setter returns this
         * for chaining.
         */
        private final int layoutId;
        private int titleId;
        private int textId;
        private int mainImageId;
        private int iconImageId;
        private int actionButtonId;
        private int videoViewId;

        /**
         * @param layoutId the layout resource of the ad view
         */
        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder titleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder textId(int textId) {
            this.textId = textId;
            return this;
        }

        public Builder mainImageId(int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public Builder iconImageId(int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public Builder actionButtonId(int actionButtonId) {
            this.actionButtonId = actionButtonId;
            return this;
        }

        public Builder videoViewId(int videoViewId) {
            this.videoViewId = videoViewId;
            return this;
        }

        /**
         * No id is checked here; a wrong id shows up only as a null field when a holder is built.
         */
        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }

    /**
     * The views of one ad view, found by the ids of a {@link ViewBinder}.
     */
    public static class NativeViewHolder {
        /**
         * The root ad view, always set; each other field is null when its id is 0, is not found,
         * or names a view of the wrong type.
         */
        public View mainView;
        public TextView titleView;
        public TextView textView;
        public ImageView mainImageView;
        public ImageView iconImageView;
        public Button actionButton;
        public VideoView videoView;

        private NativeViewHolder() {
        }

        /**
         * Each lookup stands alone, so one bad id does not stop the others from resolving.
         */
        static NativeViewHolder fromViewBinder(View view, ViewBinder viewBinder) {
            NativeViewHolder holder = new NativeViewHolder();
            holder.mainView = view;
            holder.titleView = findView(view, viewBinder.titleId, TextView.class);
            holder.textView = findView(view, viewBinder.textId, TextView.class);
            holder.mainImageView = findView(view, viewBinder.mainImageId, ImageView.class);
            holder.iconImageView = findView(view, viewBinder.iconImageId, ImageView.class);
            holder.actionButton = findView(view, viewBinder.actionButtonId, Button.class);
            holder.videoView = findView(view, viewBinder.videoViewId, VideoView.class);
            return holder;
        }

        private static <T extends View> T findView(View root, int id, Class<T> type) {
            // Returns before findViewById for 0, the unset value of every id.
            if (root == null || id == 0) {
                return null;
            }

            View found = root.findViewById(id);
            if (found == null) {
                return null;
            }
            // isInstance accepts subclasses, so a subclass of Button fills actionButton; a plain
            // TextView given as actionButtonId is logged and ignored.
            if (!type.isInstance(found)) {
                Log.w("ViewBinder", "view " + id + " is not a " + type.getSimpleName() + ", ignored.");
                return null;
            }
            return type.cast(found);
        }
    }
}
