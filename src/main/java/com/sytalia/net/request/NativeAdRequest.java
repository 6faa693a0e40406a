package com.sytalia.net.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sytalia.entity.AdConfig;
import com.sytalia.net.RequestManager;
import com.sytalia.network.AdError;
import com.sytalia.network.NetworkResponse;
import com.sytalia.network.ResponseCallbacks;
import com.sytalia.network.request.CacheHeaderParser;
import com.sytalia.network.request.ImageLoader;
import com.sytalia.network.request.ListenerRequest;
import com.sytalia.utils.HashUtil;
import com.sytalia.utils.Logger;
import com.sytalia.utils.StorageManager;
import com.sytalia.utils.SystemUtils;
import com.sytalia.utils.crypto.CipherUtil;
import com.sytalia.utils.json.JsonParseException;
import com.sytalia.utils.json.JsonParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches a native ad configuration and prepares its media before the listener gets it.
 * parseResponse decrypts and parses the body, queues the image links for caching on the main
 * thread, and downloads the video on the calling thread. The video link in the config is then
 * replaced by the local file path, and a failed download leaves it null. Parse failures return an
 * AdError that wraps the exception.
 */
public class NativeAdRequest extends ListenerRequest<AdConfig> {

    /**
     * Bound to the main looper, so image loads are always started on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 原生广告素材请求
     *
     * @param url           请求地址
     * @param listener      响应监听器
     * @param errorListener 错误监听器
     */
    public NativeAdRequest(String url, final ResponseCallbacks.ResponseListener<AdConfig> listener, ResponseCallbacks.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected ResponseCallbacks<AdConfig> parseResponse(NetworkResponse response) {
        String json = CipherUtil.decrypt(response.data, "RESPONSE_KEY_PLACEHOLDER");
        try {
            AdConfig adBean = new JsonParser().parse(json, AdConfig.class);
            if (adBean == null) {
                throw new JsonParseException("NativeAdBeanRequest: parse data error. json: " + json);
            }

            cacheImage(adBean.getNativeMaterialImage());
            cacheImage(adBean.getNativeMaterialIcon());
            cacheImage(adBean.getNativeMaterialPlayableButton());

            String link = adBean.getNativeMaterialVideo();
            if (!TextUtils.isEmpty(link)) {
                // Blocks the parsing thread until the whole video is written or the download
                // fails.
                String newLink = downloadVideo(link);

                // Set even when the download fails, so a failed download clears the video link to
                // null.
                adBean.setNativeMaterialVideo(newLink);

                if (newLink != null) {
                    adBean.replaceNativeLandingCode(link, "file://" + newLink);
                }
            }

            return ResponseCallbacks.success(adBean, CacheHeaderParser.parseCacheHeaders(response));

        } catch (JsonParseException e) {
            // A null parse result and a parse failure both arrive here wrapped in the same
            // AdError.
            return ResponseCallbacks.error(new AdError(e));
        }
    }

    private void cacheImage(String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }

        final ImageLoader imageLoader = RequestManager.getImageLoader();
        // 预处理图片
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Both callbacks are empty: the load is made only so the image sits in the shared
                // loader's cache for later use.
                imageLoader.get(link, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageResult response, boolean isImmediate) {

                    }

                    @Override
                    public void onErrorResponse(AdError error) {

                    }
                });
            }
        });
    }

    @Override
    public Map<String, String> getHeaders() {

        HashMap<String, String> headers = new HashMap<>();

        String userAgent = SystemUtils.getUserAgent(null);
        headers.put("User-Agent", userAgent);

        return headers;
    }

    private String downloadVideo(String src) {
        String nativeVideoDir = StorageManager.getInstance("").getCacheDirPath();

        if (TextUtils.isEmpty(nativeVideoDir)) {
            Logger.info("NativeAdBeanRequest", "cache native video failed for cannot found cache dir");
            return null;
        }

        try {
            String fileNamePrefix = HashUtil.hash(src).substring(0, 5);

            String fileName = src.substring(src.lastIndexOf("/") + 1);

            final String format = "%s-%s";
            String saveFileName = String.format(format, fileNamePrefix, fileName);

            File file = new File(nativeVideoDir, saveFileName);
            // Same link, same name, so an earlier download is reused without a network call.
            if (file.exists()) {
                Logger.info("NativeAdBeanRequest", "native ad already cached, reuse it.");
                return file.getPath();
            }

            URL url = new URL(src);
            URLConnection urlConnection = url.openConnection();

            // -1 when the server sends no length; it is used below to check that the whole file
            // arrived.
            int fileLength = urlConnection.getContentLength();

            DataInputStream dataInputStream = new DataInputStream(
                    urlConnection.getInputStream());

            FileOutputStream fileOutputStream;
            try {
                fileOutputStream = new FileOutputStream(file);
            } catch (IOException e) {
                // The input stream is already open, so it is closed before the error is passed on
                // to the IOException catch.
                dataInputStream.close();
                throw e;
            }

            DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);

            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                int len;
                while ((len = dataInputStream.read(buffer)) != -1) {
                    dataOutputStream.write(buffer, 0, len);
                    total += len;
                }
                dataOutputStream.flush();
                // An unknown length counts as complete; otherwise a short or long body, such as
                // 700 bytes read out of 1000, is incomplete.
                complete = fileLength < 0 || total == fileLength;
            } finally {
                dataInputStream.close();
                dataOutputStream.close();
                if (!complete) {
                    // Removes a partial file so that a later call does not find and reuse it as a
                    // cached video.
                    file.delete();
                }
            }

            if (!complete) {
                return null;
            }

            return file.getPath();
        } catch (MalformedURLException e) {
            Logger.error("NativeAdBeanRequest", "download native video failed: ", e);
            return null;
        } catch (IOException e) {
            return null;
        }
    }

}
