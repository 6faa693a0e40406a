/*
 * A FrameLayout that forwards visibility changes to a StatusListener and tracks whether it lies
 * fully inside the window's content area. Window-visibility and screen-state callbacks each
 * refresh that status, but they notify the listener only after the first size increase sets
 * sizeReady. Screen-off is reported as GONE, and screen-on replays the last window visibility. The
 * listener must be assigned before the view is sized or shown, because it is called without a null
 * check.
 */
package com.sytalia.presenter.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.sytalia.utils.Logger;

@SuppressLint("ViewConstructor, do not use others constructor")
class AdContainer extends FrameLayout {
    private int status = 0;
    private boolean sizeReady;

    /**
     * Stays GONE until the window first reports a visibility.
     */
    private int visibility = View.GONE;
    public AdContainer(Context context) {
        super(context);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        refreshStatus();
        // The value is stored even before sizeReady, so the size and screen-on paths replay the
        // latest window visibility.
        this.visibility = visibility;
        if (!sizeReady) {
            return;
        }
        Logger.log("AdContainer", "onWindowVisibilityChanged: " + visibility);
        listener.onVisibilityChanged(visibility);
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        refreshStatus();
        if (!sizeReady) {
            return;
        }
        Logger.log("AdContainer", "onScreenStateChanged: " + screenState);
        if (screenState == SCREEN_STATE_OFF) {
            listener.onVisibilityChanged(View.GONE);
        } else {
            listener.onVisibilityChanged(visibility);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // On first layout, oldw and oldh are 0, so oldA is 0 and any nonzero size, such as 300x250
        // giving 75000, counts as growth. Shrinking never triggers a notification.
        int oldA = oldw * oldh;
        int newA = w * h;
        if (newA > oldA) {
            // The flag latches, so later growth sends no further notification.
            if(!sizeReady){
                sizeReady = true;
                refreshStatus();
                listener.onVisibilityChanged(visibility);
            }
        }
    }

    public int getCurrentStatus() {
        return status;
    }

    private View getRootViewFromView() {
        View rootView = getRootView();
        if (rootView == null) {
            return null;
        }
        View contentView = rootView.findViewById(android.R.id.content);
        // Falls back to the whole root when no content view is found.
        return contentView != null ? contentView : rootView;
    }

    // status is 1 when this view lies fully inside the visible content area, else 0
    private void refreshStatus() {
        View rootView = getRootViewFromView();
        if (rootView == null) {
            status = 0;
            return;
        }
        Rect rootViewRect = new Rect();
        Rect currentViewRect = new Rect();
        this.getGlobalVisibleRect(currentViewRect);
        rootView.getGlobalVisibleRect(rootViewRect);
        status = rootViewRect.contains(currentViewRect) ? 1 : 0;

        Logger.log("AdContainer", "refreshStatus: " + status);
    }

    StatusListener listener;

    public interface StatusListener {
        void onVisibilityChanged(int visibility);
    }

}
