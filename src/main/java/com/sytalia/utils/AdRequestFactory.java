/*
 * Turns the parameters of an ad request into a URL-encoded query string. AdRequestBuilder fills a
 * single RequestType, and build hands back that same object, so setters called after build still
 * change it. buildQuery then adds consent, SDK and device details to the request's own fields.
 */
package com.sytalia.utils;

import android.content.Context;
import android.text.TextUtils;

import com.sytalia.SytaLiaSettings;
import com.sytalia.entity.AdType;
import com.sytalia.entity.BannerSize;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the query of an ad request.
 */
public class AdRequestFactory {

    /**
     * What an ad request asks for.
     */
    public static class RequestType {
        private Context context;
        private String appKey;
        private String adUnitId;
        private AdType adType;
        private String trigger;
        private String channelId;
        private BannerSize bannerSize;
    }

    public static class AdRequestBuilder {
        private final RequestType requestType = new RequestType();

        public AdRequestBuilder(Context context, String appKey, String adUnitId) {
            requestType.context = context;
            requestType.appKey = appKey;
            requestType.adUnitId = adUnitId;
        }

        public AdRequestBuilder setAdType(AdType adType) {
            requestType.adType = adType;
            return this;
        }

        public AdRequestBuilder setTrigger(String trigger) {
            requestType.trigger = trigger;
            return this;
        }

        public AdRequestBuilder setChannelId(String channelId) {
            requestType.channelId = channelId;
            return this;
        }

        public AdRequestBuilder setBannerSize(BannerSize bannerSize) {
            requestType.bannerSize = bannerSize;
            return this;
        }

        public RequestType build() {
            return requestType;
        }
    }

    /**
     * @return the url query of the request, or null when the app id or the ad unit id is empty
     */
    public static String buildQuery(RequestType request) {
        // A null request also gives null; both ids must be non-empty.
        if (request == null || TextUtils.isEmpty(request.appKey) || TextUtils.isEmpty(request.adUnitId)) {
            return null;
        }
        // LinkedHashMap keeps keys in the order they are put, so the query always lists them in
        // this sequence.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("app_id", request.appKey);
        params.put("ad_unit_id", request.adUnitId);
        // A missing ad type still appears, with an empty value.
        params.put("ad_type", request.adType == null ? "" : String.valueOf(request.adType.getCode()));
        // A null trigger or channel id is still sent as a key, since encode turns null into an
        // empty value, for example trigger=.
        params.put("trigger", request.trigger);
        params.put("channel_id", request.channelId);
        // banner_size goes only with banner requests that set a size; sizes other than the two
        // named become 320x50.
        if (request.adType == AdType.BANNER && request.bannerSize != null) {
            switch (request.bannerSize) {
                case BANNER_728x90:
                    params.put("banner_size", "728x90");
                    break;
                case SMART_BANNER:
                    params.put("banner_size", "smart");
                    break;
                default:
                    params.put("banner_size", "320x50");
            }
        }
        params.put("gdpr", SytaLiaSettings.getGDPRConsent().getGDPRValue());
        params.put("sdk_version", "3.1.0");
        params.put("manufacturer", SystemUtils.getManufacturer());
        params.put("brand", SystemUtils.getBrand());
        params.put("model", SystemUtils.getModel());
        params.put("os_version", SystemUtils.getReleaseVersion());
        params.put("device_type", SystemUtils.getDeviceType());
        params.put("locale", SystemUtils.getLocale());
        Context context = request.context;
        // Without a context, these six keys are left out entirely rather than sent empty.
        if (context != null) {
            params.put("orientation", SystemUtils.getOrientation(context));
            params.put("android_id", SystemUtils.getAndroidId(context));
            params.put("mac", SystemUtils.getMacAddress(context));
            params.put("imsi", SystemUtils.getSubscriberId(context));
            params.put("carrier", SystemUtils.getSimOperator(context));
            params.put("network", SystemUtils.getNetworkType(context));
        }

        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // Keys are written as they are and only values are encoded. For example, app key "a b"
            // and unit "u1" with no type set begin the query app_id=a+b&ad_unit_id=u1&ad_type=&...
            query.append(param.getKey()).append('=').append(encode(param.getValue()));
        }
        return query.toString();
    }

    private static String encode(String value) {
        try {
            // Every Java platform supports UTF-8, so the catch only satisfies the checked
            // exception.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
