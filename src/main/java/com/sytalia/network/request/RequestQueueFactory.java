package com.sytalia.network.request;

import android.content.Context;

import com.sytalia.network.RequestQueue;

public class RequestQueueFactory {

    /**
     * The number of worker threads the queue runs requests on.
     */
    private static final int THREAD_POOL_SIZE = 4;

    /**
     * A queue of a few worker threads, not yet started. There is no disk cache, so the context is not used
     * (callers may pass null).
     */
    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue(THREAD_POOL_SIZE);
    }
}
