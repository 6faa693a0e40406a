/*
 * Downloads a slot's materials on a background thread and posts the outcome on the main thread as
 * a preload event to AdResourceManager. doInBackground picks what to fetch by ad type. Window ads
 * get their window video under a name hashed from its url, other ads get their video at the slot's
 * cache path, and float ads also get their button image. Each file goes through download, which
 * writes a temporary file and renames it into place. The window video and button paths are set on
 * the config only after their own download succeeds.
 */
package com.sytalia.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sytalia.AdResourceManager;
import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdConfig;
import com.sytalia.entity.AdSlot;
import com.sytalia.entity.AdType;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads the materials of a loaded payload into the cache folder.
 * Result: String[]{path, status, downloadState}; status "to" done, "tsf" storage, "tte" timeout, "tne" network.
 */
public class PreloadTask extends AsyncTask<AdSlot, Void, Object> {
    private static final String TAG = "PreloadTask";

    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 15 * 1000;

    /**
     * Set in doInBackground and read in onPostExecute; it stays null without a slot and payload,
     * and then no event is posted.
     */
    private String slotId;

    @Override
    protected Object doInBackground(AdSlot... slots) {
        // Only the first slot passed in is used.
        AdSlot slot = (slots == null || slots.length == 0) ? null : slots[0];
        if (slot == null || slot.getAdData() == null) {
            return new String[]{"", "tne", "0"};
        }
        slotId = slot.getId();
        AdConfig config = slot.getAdData();

        StorageManager storage = StorageManager.getInstance(null);
        String cacheDir = storage == null ? null : storage.getCacheDirPath();
        // A missing cache dir gives tsf, which onPostExecute reports as
        // REQUIRE_STORAGE_PERMISSION.
        if (TextUtils.isEmpty(cacheDir) || !new File(cacheDir).isDirectory()) {
            return new String[]{"", "tsf", "0"};
        }

        String path;
        String status;
        if (slot.getType() == AdType.WINDOWAD) {
            String url = config.getWindowVideoUrl();
            if (TextUtils.isEmpty(url)) {
                return new String[]{"", "tne", "0"};
            }
            path = cacheDir + File.separator + HashUtil.hash(url);
            status = download(url, path);
            if ("to".equals(status)) {
                config.setWindowVideoCachePath(path);
            }
        } else {
            path = slot.getCachePath();
            status = download(config.getVideoUrl(), path);
            // A float ad counts as done only if its button image also downloads; a missing button
            // url turns a finished video into tne.
            if ("to".equals(status) && slot.getType() == AdType.FLOATAD) {
                String buttonUrl = config.getFloatButtonUrl();
                if (TextUtils.isEmpty(buttonUrl)) {
                    status = "tne";
                } else {
                    String buttonPath = cacheDir + File.separator + HashUtil.hash(buttonUrl);
                    status = download(buttonUrl, buttonPath);
                    if ("to".equals(status)) {
                        config.setFloatButtonLocalPath(buttonPath);
                    }
                }
            }
        }
        Logger.info(TAG, "preload " + slotId + ": " + status);
        // The third element is 1 only on full success.
        return new String[]{path, status, "to".equals(status) ? "1" : "0"};
    }

    @Override
    protected void onPostExecute(Object result) {
        if (slotId == null || !(result instanceof String[])) {
            return;
        }
        String status = ((String[]) result)[1];
        StatusCode event;
        // Any status other than the three named here, tne included, becomes NETWORK_ERROR.
        if ("to".equals(status)) {
            event = StatusCode.PRELOAD_FINISHED;
        } else if ("tsf".equals(status)) {
            event = StatusCode.REQUIRE_STORAGE_PERMISSION;
        } else if ("tte".equals(status)) {
            event = StatusCode.TIMEOUT_ERROR;
        } else {
            event = StatusCode.NETWORK_ERROR;
        }
        AdResourceManager.getInstance().postPreloadEvent(slotId, event);
    }

    /**
     * Downloads url to path through a temporary file; returns the status code of the result.
     */
    private static String download(String url, String path) {
        if (TextUtils.isEmpty(url)) {
            return "tne";
        }
        File temp = null;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        // true while the file (not the network) is being touched
        boolean storage = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            String userAgent = SystemUtils.getUserAgent(null);
            if (!TextUtils.isEmpty(userAgent)) {
                connection.setRequestProperty("User-Agent", userAgent);
            }

            int code = connection.getResponseCode();
            // Non-2xx answers count as network failures; returning here still runs the cleanup in
            // finally.
            if (code < 200 || code > 299) {
                Logger.warn(TAG, "download " + url + " failed with state " + code);
                return "tne";
            }
            in = connection.getInputStream();

            storage = true;
            // a temporary file of its own, as another ad may fetch the same url at the same time
            File target = new File(path);
            temp = File.createTempFile(target.getName(), ".tmp", target.getParentFile());
            out = new FileOutputStream(temp);
            storage = false;

            byte[] buffer = new byte[8192];
            int count;
            // storage is true only around the write, so an exception from read gives tne and one
            // from write gives tsf.
            while ((count = in.read(buffer)) != -1) {
                storage = true;
                out.write(buffer, 0, count);
                storage = false;
            }

            storage = true;
            // Closed and nulled before the rename, so all writes are finished and finally does not
            // close it again.
            out.close();
            out = null;
            // A failed rename leaves the temporary file for finally to delete; after a successful
            // rename temp no longer exists, so nothing is deleted.
            if (!temp.renameTo(target)) {
                return "tsf";
            }
            return "to";
        } catch (SocketTimeoutException e) {
            Logger.warn(TAG, "download " + url + " timed out");
            return "tte";
        } catch (Exception e) {
            Logger.warn(TAG, "download " + url + " failed: " + e);
            // For example, createTempFile throwing leaves storage true and gives tsf.
            return storage ? "tsf" : "tne";
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
            if (temp != null && temp.exists()) {
                temp.delete();
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // Close errors are swallowed, so the rest of the cleanup in finally still runs.
        try {
            closeable.close();
        } catch (Exception e) {
            // ignored
        }
    }
}
