package com.sytalia.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * Where the SDK keeps its files: a cache folder for ad materials and a files folder, under the app's files dir.
 */
public class StorageManager {

    private static StorageManager instance;

    private final String basePath;

    private StorageManager(String basePath) {
        this.basePath = basePath;
    }

    /**
     * @param basePath the base folder; the first non-empty one wins, later calls may pass null or ""
     */
    public static synchronized StorageManager getInstance(String basePath) {
        // Only the first non-empty base path creates the instance. Until then this returns null,
        // and any path passed later is ignored.
        if (instance == null && !TextUtils.isEmpty(basePath)) {
            instance = new StorageManager(basePath);
        }
        return instance;
    }

    public void init() {
        // The result of mkdirs is not checked and it is false for a folder that already exists, so
        // init may run more than once.
        new File(getCacheDirPath()).mkdirs();
        new File(getFilesDirPath()).mkdirs();
    }

    public String getCacheDirPath() {
        // For example, base "/data/x/files" gives "/data/x/files/sytalia/cache", with no trailing
        // separator.
        return basePath + File.separator + "sytalia" + File.separator + "cache";
    }

    public String getFilesDirPath() {
        return basePath + File.separator + "sytalia" + File.separator + "files";
    }

    /**
     * @return the debug log of the trackers, beside the file that turns the debug mode on
     */
    public static String getLogFilePath() {
        return Environment.getExternalStorageDirectory() + File.separator + "zplay.statistics.log";
    }
}
