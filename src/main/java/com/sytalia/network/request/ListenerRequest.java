/*
 * Serves as the base for requests that hand their result to a response listener and an error
 * listener. Both listeners sit behind a private lock. cancel clears them, and each delivery reads
 * its listener under the lock and calls it outside the lock, so a delivery after cancel does
 * nothing.
 */
package com.sytalia.network.request;

import com.sytalia.constants.StatusCode;
import com.sytalia.network.AdError;
import com.sytalia.network.NetworkError;
import com.sytalia.network.NoConnectionError;
import com.sytalia.network.Request;
import com.sytalia.network.ResponseCallbacks.ErrorListener;
import com.sytalia.network.ResponseCallbacks.ResponseListener;
import com.sytalia.network.ServerError;
import com.sytalia.network.TimeoutError;
import com.sytalia.utils.Logger;

import java.net.HttpURLConnection;

public abstract class ListenerRequest<T> extends Request<T> {

    private final Object lock = new Object();

    private ErrorListener errorListener;
    private ResponseListener<T> listener;

    public ListenerRequest(String url, ResponseListener<T> listener, ErrorListener errorListener) {
        super(0, url, null);

        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (lock) {
            this.listener = null;
            this.errorListener = null;
        }
    }

    @Override
    public void deliverError(AdError error) {
        // The original error is logged here because only a status code is passed on.
        Logger.log("ZRequest", "request error: " + error);
        ErrorListener errorListener;
        synchronized (lock) {
            errorListener = this.errorListener;
        }
        // 将网络层错误映射为对外的状态码
        StatusCode errorCode = StatusCode.UNKNOWN;
        if (error instanceof NoConnectionError) {
            errorCode = StatusCode.NO_CONNECTION_ERROR;
        } else if (error instanceof NetworkError) {
            errorCode = StatusCode.NETWORK_ERROR;
        } else if (error instanceof TimeoutError) {
            errorCode = StatusCode.TIMEOUT_ERROR;
        } else if (error instanceof ServerError) {
            if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                errorCode = StatusCode.REQUEST_PARAMS_ERROR;
            } else {
                errorCode = StatusCode.PRELOAD_NO_AD;
            }
        }
        // The listener gets a new AdError that holds only the code, not the original error or its
        // network response.
        AdError adError = new AdError(errorCode);
        if (errorListener != null) {
            errorListener.onErrorResponse(adError);
        }
    }

    @Override
    protected void deliverResponse(T response) {
        ResponseListener<T> listener;
        synchronized (lock) {
            listener = this.listener;
        }
        // The listener is null after cancel, so the response is dropped.
        if (listener != null)
            listener.onResponse(response);
    }
}
