/*
 * Checks that SytaLiaReceiver reacts to a download-complete broadcast only for a download started
 * through SystemUtils.downloadFileTracked. For that download it must start an APK install view
 * carrying the download's id and report the tracker URL given with it to the test server. An id
 * with no trackers kept for it starts nothing.
 */
package com.sytalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.sytalia.utils.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest extends StubServerTest {

    private static Intent downloadComplete(long id) {
        return new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
    }

    @Test
    public void downloadCompleteReportsItsTrackersAndStartsTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The tracker names its own unit, so trackings("receiver_unit") later counts only what
        // this test reported.
        String tracker = server.baseUrl() + "/v1/tracking?v=1&tracking_type=download_finished&unit=receiver_unit";
        assertTrue(SystemUtils.downloadFileTracked(app, server.baseUrl() + "/www/video.mp4", "App",
                Collections.singletonList(tracker)));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The test takes the newest request's id as the request count minus one; after a single
        // enqueue the count is 1 and the id is 0.
        long id = downloads.getRequestCount() - 1;
        // Marks the download successful before the broadcast, as a download that really finished
        // would be.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // an id the SDK keeps no trackers for is not its download
        new SytaLiaReceiver().onReceive(app, downloadComplete(id + 4242));
        assertNull(shadowOf(app).getNextStartedActivity());

        new SytaLiaReceiver().onReceive(app, downloadComplete(id));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's data URI ends with the download id, so the installer is aimed at
        // this exact download.
        assertEquals(String.valueOf(id), install.getData().getLastPathSegment());
        // Reporting happens off the main thread, so the test polls until exactly one tracking
        // arrives before checking its type.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return trackings("receiver_unit").size() == 1; }
        });
        assertEquals("[download_finished]", trackings("receiver_unit").toString());
    }
}
