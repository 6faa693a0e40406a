package com.sytalia.network.request;

import com.sytalia.network.NetworkResponse;

import java.util.Map;

public class CacheHeaderParser {

    /**
     * The cache entry of a response, which {@link com.sytalia.network.ResponseCallbacks#success} keeps. There is
     * no disk cache, so the entry is just the response headers (never null).
     */
    public static Map<String, String> parseCacheHeaders(NetworkResponse response) {
        // This returns the response's own headers map, not a copy, so a change to either shows in
        // both.
        return response.headers;
    }
}
