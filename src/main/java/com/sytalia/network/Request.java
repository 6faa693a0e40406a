package com.sytalia.network;

import java.util.Collections;
import java.util.Map;

/**
 * A GET request run by a {@link RequestQueue}: the body is parsed on a worker thread, and the result or the error
 * is delivered on the main thread, unless the request was cancelled.
 */
public abstract class Request<T> {

    private final String url;

    private final ResponseCallbacks.ErrorListener errorListener;

    private Object tag;

    /**
     * Volatile because cancel runs on the main thread while workers read the flag.
     */
    private volatile boolean canceled;

    /**
     * @param method        0 (GET), the only method the queue makes
     * @param url           the url
     * @param errorListener told of errors by the default {@link #deliverError(AdError)}, may be null
     */
    public Request(int method, String url, ResponseCallbacks.ErrorListener errorListener) {
        // The method is not kept. The connection never sets one, so HttpURLConnection's default
        // GET is sent.
        this.url = url;
        this.errorListener = errorListener;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The request headers; null values are not sent.
     */
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    /**
     * cancelAll compares tags by identity, so an equal but distinct tag object does not match.
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Does not stop a request in flight; it only keeps the result from being delivered.
     */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Runs on a worker thread.
     */
    protected abstract ResponseCallbacks<T> parseResponse(NetworkResponse response);

    /**
     * Runs on the main thread.
     */
    protected abstract void deliverResponse(T response);

    /**
     * Runs on the main thread.
     */
    public void deliverError(AdError error) {
        // With no error listener, errors are dropped.
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
