package com.sytalia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's settings, kept in SharedPreferences: the user agent, the reload intervals and the banner refresh.
 */
public class AdCacheManager {

    private static AdCacheManager instance;

    private final SharedPreferences preferences;

    private AdCacheManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("sytalia_settings", Context.MODE_PRIVATE);
    }

    /**
     * @param context any context; may be null once the instance is made
     */
    public static synchronized AdCacheManager getInstance(Context context) {
        // Until a non-null context has been passed once, this returns null.
        if (instance == null && context != null) {
            instance = new AdCacheManager(context);
        }
        return instance;
    }

    /**
     * @return the stored user agent
     */
    public String getUserAgent(String defaultValue) {
        return preferences.getString("user_agent", defaultValue);
    }

    public void putUserAgent(String userAgent) {
        preferences.edit().putString("user_agent", userAgent).apply();
    }

    /**
     * @return seconds to wait before loading again after a "no ad" answer
     */
    public int getNoContentInterval() {
        // Gives 60 when nothing was ever set; the default interval gives 30.
        return preferences.getInt("no_content_interval", 60);
    }

    public void setNoContentInterval(int seconds) {
        preferences.edit().putInt("no_content_interval", seconds).apply();
    }

    /**
     * @return seconds to wait before loading again after an error
     */
    public int getDefaultInterval() {
        return preferences.getInt("default_interval", 30);
    }

    public void setDefaultInterval(int seconds) {
        preferences.edit().putInt("default_interval", seconds).apply();
    }

    /**
     * Saves the interval before the banner loads again: its refresh, or its retry after a failure.
     *
     * @param seconds the interval in seconds
     */
    public void saveInterval(int seconds) {
        preferences.edit().putInt("banner_interval", seconds).apply();
    }

    /**
     * @return that interval in milliseconds
     */
    public int getSavedInterval() {
        // Stored in seconds and returned in milliseconds: 45 gives 45000, and nothing stored gives
        // 0. Values above 2147483 seconds overflow the int.
        return preferences.getInt("banner_interval", 0) * 1000;
    }

    /**
     * Records a tracking type that was reported (debug statistics).
     */
    public void recordTrackingType(String type) {
        // The set that getStringSet returns must not be changed, so a copy is edited and written
        // back.
        Set<String> types = new HashSet<>(preferences.getStringSet("tracking_types", new HashSet<String>()));
        types.add(type);
        preferences.edit().putStringSet("tracking_types", types).apply();
    }

    /**
     * Clears the recorded tracking types, as a new load starts.
     */
    public void clearTrackingTypes() {
        preferences.edit().remove("tracking_types").apply();
    }
}
