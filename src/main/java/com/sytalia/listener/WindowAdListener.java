/*
 * Callbacks for a window ad: prepared, or failed with a code and message, then start, finish,
 * close and click.
 */
package com.sytalia.listener;

public interface WindowAdListener {
    void onWindowAdPrepared();
    void onWindowAdPreparedFailed(int errorCode, String message);
    void onWindowAdStart();
    void onWindowAdFinished();
    void onWindowAdClose();
    void onWindowAdClicked();
}
