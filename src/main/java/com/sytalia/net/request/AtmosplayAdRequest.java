package com.sytalia.net.request;

import com.sytalia.entity.AdConfig;
import com.sytalia.network.NetworkResponse;
import com.sytalia.network.ResponseCallbacks;
import com.sytalia.network.ServerError;
import com.sytalia.network.request.CacheHeaderParser;
import com.sytalia.network.request.ListenerRequest;
import com.sytalia.utils.SystemUtils;
import com.sytalia.utils.crypto.CipherUtil;
import com.sytalia.utils.json.JsonParseException;
import com.sytalia.utils.json.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches one ad configuration: parseResponse decrypts the encrypted response body, parses it into
 * an AdConfig with the response's cache headers, and turns parse failures into a server error.
 * getHeaders sends the device user agent.
 */
public class AtmosplayAdRequest extends ListenerRequest<AdConfig> {

    /**
     * json素材请求
     * @param url         请求地址
     * @param listener    响应监听器
     * @param errorListener 错误监听器
     */
    public AtmosplayAdRequest(String url,
                              ResponseCallbacks.ResponseListener<AdConfig> listener,
                              ResponseCallbacks.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected ResponseCallbacks<AdConfig> parseResponse(NetworkResponse response) {

        // The body is decrypted with a fixed key before any JSON parsing.
        String json = CipherUtil.decrypt(response.data, "RESPONSE_KEY_PLACEHOLDER");

        try {
            AdConfig adBean = new JsonParser().parse(json, AdConfig.class);

            if (adBean == null){
                // A null result is thrown into the same catch as a parse failure, so both reach
                // the listener as one error.
                throw new JsonParseException("AtmosplayAdBeanRequest: playableAdBean is null");
            }

            return ResponseCallbacks.success(adBean, CacheHeaderParser.parseCacheHeaders(response));

        } catch (JsonParseException e){
            return ResponseCallbacks.error(new ServerError());
        }

    }

    /**
     * 设置 请求头参数
     * 内容请求添加 User-Agent UA
     */
    @Override
    public Map<String, String> getHeaders() {

        HashMap<String, String> headers = new HashMap<>();

        // Only User-Agent is sent; the headers are built anew for every call.
        String ua = SystemUtils.getUserAgent(null);
        headers.put("User-Agent", ua);

        return headers;
    }
}
