/*
 * Keeps one process-wide request queue and one image loader, and builds the ad request URL. The
 * first getRequestQueue call creates and starts the queue, and getImageLoader reuses it. Both
 * getters check, lock on the class and check again, so concurrent first calls create one instance.
 */
package com.sytalia.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.sytalia.constants.BusinessConstants;
import com.sytalia.network.RequestQueue;
import com.sytalia.network.request.ImageLoader;
import com.sytalia.network.request.RequestQueueFactory;
import com.sytalia.utils.AdRequestFactory;

public class RequestManager {

    private static RequestQueue requestQueue;

    private static ImageLoader imageLoader;

    private static int cacheSize = 5 * 1024 * 1024;

    static {
        // Replaces the 5 MB default with one eighth of the heap limit, in bytes to match sizeOf
        // below; a 256 MB limit gives a 32 MB cache.
        cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
    }

    /**
     * 获取请求队列对象
     * @param context ApplicationContext
     */
    public static RequestQueue getRequestQueue(Context context){

        if (requestQueue == null){
            synchronized (RequestManager.class){
                if (requestQueue == null){
                    requestQueue = RequestQueueFactory.newRequestQueue(context);
                    requestQueue.start();
                }
            }
        }

        return requestQueue;
    }

    public static String buildUrl(AdRequestFactory.RequestType requestType){

        String query = AdRequestFactory.buildQuery(requestType);

        // With no query there is no URL, so callers get null instead of the host with a bare
        // question mark.
        if (TextUtils.isEmpty(query)){
            return null;
        }

        return BusinessConstants.HOST_AD() + "?" + query;
    }

    @NonNull
    public static ImageLoader getImageLoader() {
        if (imageLoader == null) {
            synchronized (RequestManager.class) {
                if (imageLoader == null) {

                    // The context is null here, so this returns the queue that an earlier
                    // getRequestQueue(context) call created; if none exists yet, the null reaches
                    // RequestQueueFactory.
                    RequestQueue requestQueue = RequestManager.getRequestQueue(null);

                    /* 创建一个缓存 */
                    final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(
                            cacheSize) {
                        @Override
                        protected int sizeOf(String key, Bitmap value) {
                            if (value != null) {
                                // Weighs a bitmap by its pixel bytes: a 1080x1920 ARGB_8888 bitmap
                                // has 4320 row bytes times 1920 rows, about 8.3 MB, so three fit
                                // in 32 MB.
                                return value.getRowBytes() * value.getHeight();
                            } else {
                                return super.sizeOf(key, value);
                            }
                        }
                    };

                    //ImageLoader需要ImageCache的参数
                    imageLoader = new ImageLoader(requestQueue,
                            new ImageLoader.ImageCache() {
                                @Override
                                public Bitmap get(String key) {
                                    return bitmapCache.get(key);
                                }

                                @Override
                                public void put(String key, Bitmap bitmap) {
                                    bitmapCache.put(key, bitmap);
                                }
                            });
                }
            }
        } else {
            return imageLoader;
        }

        return imageLoader;
    }
}
