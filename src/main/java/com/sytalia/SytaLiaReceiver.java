/*
 * Handles download-complete broadcasts for downloads that have stored trackers. It reports those
 * trackers, then opens the downloaded file with the package installer. Above Android M it gets a
 * content URI from DownloadManager. Otherwise it looks up the local file of a successful download.
 * Any Throwable is caught and only logged, so the receiver never crashes.
 */
package com.sytalia;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.sytalia.net.TrackingReporter;
import com.sytalia.storage.AdLocalStore;

import java.io.File;
import java.util.List;

public class SytaLiaReceiver extends BroadcastReceiver {
    private static final String TAG = "SytaLiaReceiver";

    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, intent.getAction()))
            receivedDownloadComplete(context, intent);
    }

    private void receivedDownloadComplete(Context context, Intent intent) {
        try {
            // A missing extra gives -1. The trackers are looked up by the id as text, so id 42
            // becomes "42".
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            List<String> trackList = AdLocalStore.getInstance(context).getTrackers(String.valueOf(downloadId));
            // No stored trackers means the download was not started for an ad, so it is ignored.
            if (trackList == null) {
                Log.d(TAG, "receivedDownloadComplete: ignore");
                return;
            }

            // Trackers are reported before the URI is resolved, so the report is sent even if the
            // install screen can't be opened.
            TrackingReporter.report(context, trackList, null);
            Uri uri;

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                Log.e(TAG, "receivedDownloadComplete: download manage is null");
                return;
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                uri = downloadManager.getUriForDownloadedFile(downloadId);
            } else {
                File file = getDownloadFile(downloadManager, downloadId);
                if (file == null) {
                    Log.d(TAG, "downloaded apk file not found");
                    return;
                }
                uri = Uri.fromFile(file);
            }

            Intent install = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the activity is started from a receiver context, not an
            // activity.
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(install);
        } catch (Throwable e) {
            Log.d(TAG, "receivedDownloadComplete: error");
        }
    }

    private File getDownloadFile(DownloadManager dm, long downloadId) {
        File file = null;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = dm.query(query);
        // Only the first matching row is read. The result is null if there is no row, the status
        // is not successful, or the file is gone.
        if (cursor.moveToNext()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                String localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                file = new File(localPath);

                if (!file.exists()) file = null;
            }
        }
        cursor.close();
        return file;
    }
}
