/*
 * Tracks whether one view becomes fully visible and later mostly hidden. It checks on every
 * pre-draw pass and every 250 ms on the main looper, and calls the callback once per transition.
 * The shared state is viewRef, observerRef, monitoring and reportedState: monitor resets it and
 * stop clears it, and both check paths read monitoring first. The attach listener puts the
 * pre-draw listener on the view's current tree observer when the view attaches and removes it when
 * the view detaches.
 */
package com.sytalia.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.sytalia.utils.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Watches the viewability of an ad view as it is drawn, and on a short timer, and reports
 * {@link ViewUtils#getViewabilityState(View)} when it changes: 2 when the view becomes fully
 * visible, 3 when it becomes at most half visible after having been fully visible.
 */
public class ImpressionDetector {
    /**
     * Period of the polling check, which runs alongside the pre-draw checks.
     */
    private static final long CHECK_INTERVAL_MS = 250;

    private static final int STATE_IMPRESSED = 2;
    private static final int STATE_DISAPPEARED = 3;

    public interface ImpressionCallback {
        void onAction(View view, int action);
    }

    private final Handler handler;
    private ImpressionCallback impressionCallback;

    private WeakReference<View> viewRef = new WeakReference<>(null);
    private WeakReference<ViewTreeObserver> observerRef = new WeakReference<>(null);
    private boolean monitoring;
    /**
     * 0 after monitor, then 2 or 3; this lets 3 be reported only after a 2, and a 2 again only
     * after a 3.
     */
    private int reportedState;

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            checkViewability();
            // Returning true lets the draw go ahead; the listener only observes.
            return true;
        }
    };

    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            if (monitoring) {
                addPreDrawListener(view);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // On reattach the listener is added back only while monitoring is still true.
            removePreDrawListener(view);
        }
    };

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (!monitoring) {
                return;
            }
            // checkViewability may call stop when the view was collected, so monitoring is read
            // again before rescheduling to end the timer.
            checkViewability();
            if (monitoring) {
                handler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    public ImpressionDetector(Context context) {
        // Checks always run on the main looper, whichever thread builds the detector.
        handler = new Handler(Looper.getMainLooper());
    }

    public void setImpressionListener(ImpressionCallback impressionCallback) {
        this.impressionCallback = impressionCallback;
    }

    /**
     * Starts watching the view, in place of any view watched before.
     */
    public void monitor(View view) {
        // Detaches every listener from any earlier view first, so one detector watches one view at
        // a time; a null view leaves it stopped.
        stop();
        if (view == null) {
            return;
        }

        viewRef = new WeakReference<>(view);
        reportedState = 0;
        monitoring = true;

        view.addOnAttachStateChangeListener(attachListener);
        addPreDrawListener(view);
        // The first timer check is posted rather than run, so it happens after monitor returns.
        handler.post(checkRunnable);
    }

    /**
     * Stops watching; nothing is reported afterwards until the next {@link #monitor(View)}.
     */
    public void stop() {
        monitoring = false;
        handler.removeCallbacks(checkRunnable);

        View view = viewRef.get();
        if (view != null) {
            view.removeOnAttachStateChangeListener(attachListener);
        }
        // Runs even when the view was collected, to remove the listener from the remembered
        // observer.
        removePreDrawListener(view);
        viewRef = new WeakReference<>(null);
    }

    private void addPreDrawListener(View view) {
        // Removing first keeps the listener from being registered twice on one observer.
        removePreDrawListener(view);
        ViewTreeObserver observer = view.getViewTreeObserver();
        // A dead observer takes no listener; observerRef then stays empty, and only timer checks
        // run until the view attaches.
        if (observer.isAlive()) {
            observer.addOnPreDrawListener(preDrawListener);
            observerRef = new WeakReference<>(observer);
        }
    }

    private void removePreDrawListener(View view) {
        ViewTreeObserver observer = observerRef.get();
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(preDrawListener);
        }
        observerRef = new WeakReference<>(null);

        // a listener added before the view was attached is moved to the window's observer
        if (view != null) {
            ViewTreeObserver current = view.getViewTreeObserver();
            // Skips the observer already handled above and any observer that is no longer alive.
            if (current != observer && current.isAlive()) {
                current.removeOnPreDrawListener(preDrawListener);
            }
        }
    }

    private void checkViewability() {
        if (!monitoring) {
            return;
        }

        View view = viewRef.get();
        // A collected view ends monitoring for good, until the next monitor call.
        if (view == null) {
            stop();
            return;
        }

        int state = ViewUtils.getViewabilityState(view);
        // Trace from reportedState 0: state 3 reports nothing, state 2 reports 2, then 3 reports
        // 3, and a later 2 reports 2 again; any other state value is ignored.
        if (state == STATE_IMPRESSED && reportedState != STATE_IMPRESSED) {
            reportedState = STATE_IMPRESSED;
            notifyAction(view, STATE_IMPRESSED);
        } else if (state == STATE_DISAPPEARED && reportedState == STATE_IMPRESSED) {
            reportedState = STATE_DISAPPEARED;
            notifyAction(view, STATE_DISAPPEARED);
        }
    }

    private void notifyAction(View view, int action) {
        if (impressionCallback != null) {
            impressionCallback.onAction(view, action);
        }
    }
}
