/*
 * Serves a bitmap for a url in one of two ways. A cache hit in the given ImageCache calls the
 * listener at once. Otherwise a Request goes on the queue: its parseResponse decodes the body, and
 * its deliverResponse stores the bitmap in the cache before passing it on. The cache is therefore
 * filled only by successful downloads, and later gets for the same url return without a request.
 */
package com.sytalia.network.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sytalia.constants.StatusCode;
import com.sytalia.network.AdError;
import com.sytalia.network.NetworkResponse;
import com.sytalia.network.Request;
import com.sytalia.network.RequestQueue;
import com.sytalia.network.ResponseCallbacks;

/**
 * Loads images: from the cache at once, else downloaded on the queue, cached and delivered on the main thread.
 */
public class ImageLoader {

    public interface ImageCache {
        Bitmap get(String key);

        void put(String key, Bitmap bitmap);
    }

    public interface ImageLoadListener {
        /**
         * @param isImmediate true when the image came from the cache during the get call
         */
        void onResponse(ImageResult response, boolean isImmediate);

        void onErrorResponse(AdError error);
    }

    public static class ImageResult {

        private final Bitmap bitmap;

        ImageResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private final RequestQueue requestQueue;

    private final ImageCache imageCache;

    public ImageLoader(RequestQueue requestQueue, ImageCache imageCache) {
        this.requestQueue = requestQueue;
        this.imageCache = imageCache;
    }

    public void get(final String url, final ImageLoadListener listener) {
        // A null url skips the cache lookup and goes straight to the queue.
        Bitmap cached = url == null ? null : imageCache.get(url);
        if (cached != null) {
            // A hit returns before any request is made, with isImmediate true.
            listener.onResponse(new ImageResult(cached), true);
            return;
        }

        requestQueue.add(new Request<Bitmap>(0, url, new ResponseCallbacks.ErrorListener() {
            @Override
            public void onErrorResponse(AdError error) {
                listener.onErrorResponse(error);
            }
        }) {
            @Override
            protected ResponseCallbacks<Bitmap> parseResponse(NetworkResponse response) {
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.length);
                } catch (OutOfMemoryError e) {
                    // Running out of memory while decoding becomes an error outcome instead of a
                    // thrown error.
                    return ResponseCallbacks.error(new AdError(e));
                }
                // decodeByteArray returns null for bytes it cannot decode; the response is
                // attached to the error so the listener can see it.
                if (bitmap == null) {
                    AdError error = new AdError(StatusCode.AD_MATERIALS_ERROR);
                    error.networkResponse = response;
                    return ResponseCallbacks.error(error);
                }
                return ResponseCallbacks.success(bitmap, CacheHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(Bitmap bitmap) {
                // The bitmap is cached before the listener is notified, so a get made from inside
                // the listener already finds it.
                imageCache.put(url, bitmap);
                listener.onResponse(new ImageResult(bitmap), false);
            }
        });
    }
}
