/*
 * Reports whether an ad load finished or failed, with a code and message.
 */
package com.sytalia.listener;

public interface AtmosplayAdLoadListener {

    void onLoadFinished();

    void onLoadFailed(int errorCode, String message);
}
