/*
 * Stores tracker url lists per key as JSON array text in a private preferences file, through one
 * lazily made, synchronized singleton.
 */
package com.sytalia.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps lists of tracking urls by key (a download id), in SharedPreferences.
 */
public class AdLocalStore {

    private static AdLocalStore instance;

    private final SharedPreferences preferences;

    private AdLocalStore(Context context) {
        // Only the application context is kept, so the singleton holds no activity; later
        // getInstance calls ignore their context.
        preferences = context.getApplicationContext().getSharedPreferences("sytalia_trackers", Context.MODE_PRIVATE);
    }

    public static synchronized AdLocalStore getInstance(Context context) {
        if (instance == null) {
            instance = new AdLocalStore(context);
        }
        return instance;
    }

    public void putTrackers(String key, List<String> trackers) {
        // A null list is saved as an empty array, so getTrackers then returns an empty list rather
        // than null.
        preferences.edit().putString(key, new JSONArray(trackers == null ? new ArrayList<String>() : trackers).toString()).apply();
    }

    /**
     * @return the trackers kept under the key, or null when there is none
     */
    public List<String> getTrackers(String key) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Stored text that does not parse counts as no entry.
            return null;
        }
        return list;
    }
}
