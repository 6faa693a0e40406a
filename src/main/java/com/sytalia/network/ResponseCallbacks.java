/*
 * Carries the outcome of parsing one response: success leaves the error null, while error leaves
 * the result and cache entry null. The nested listener interfaces are the callback shapes for a
 * result and for an error.
 */
package com.sytalia.network;

import java.util.Map;

/**
 * What parsing a response gave: a result (with its cache entry) or an error.
 */
public class ResponseCallbacks<T> {

    public interface ResponseListener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(AdError error);
    }

    final T result;

    final Map<String, String> cacheEntry;

    final AdError error;

    private ResponseCallbacks(T result, Map<String, String> cacheEntry, AdError error) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = error;
    }

    public static <T> ResponseCallbacks<T> success(T result, Map<String, String> cacheEntry) {
        return new ResponseCallbacks<>(result, cacheEntry, null);
    }

    public static <T> ResponseCallbacks<T> error(AdError error) {
        // A null error becomes a plain AdError, so an error outcome never has a null error field.
        return new ResponseCallbacks<>(null, null, error == null ? new AdError() : error);
    }
}
