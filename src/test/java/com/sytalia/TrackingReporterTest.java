/*
 * Checks TrackingReporter.report against the test server: each tracker URL is requested with the
 * user agent SystemUtils reports, extra parameters and a client_timestamp are added, redirects are
 * followed, and a failing URL is retried with a growing delay. storeUserAgent runs SdkInitializer
 * before each test so a user agent exists, and restoreDebug puts the static debug flag back
 * afterwards. While debugging, reported types are recorded in AdCacheManager's preferences, which
 * recordedTypes reads by reflection.
 */
package com.sytalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.sytalia.net.TrackingReporter;
import com.sytalia.utils.AdCacheManager;
import com.sytalia.utils.StorageManager;
import com.sytalia.utils.SystemUtils;
import com.sytalia.utils.init.SdkInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TrackingReporterTest extends StubServerTest {

    /**
     * Captured when JUnit creates the instance, which it does for each test, so restoreDebug
     * undoes only that test's change.
     */
    private final boolean debugEnabled = TrackingReporter.debugEnabled;

    @Before
    public void storeUserAgent() {
        SdkInitializer.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void restoreDebug() {
        TrackingReporter.debugEnabled = debugEnabled;
    }

    /** The tracking types AdCacheManager recorded (nothing in the SDK reads them back). */
    private static Set<String> recordedTypes() throws Exception {
        Field field = AdCacheManager.class.getDeclaredField("preferences");
        field.setAccessible(true);
        // Reads the private preferences of the shared AdCacheManager; a set that was never written
        // comes back as an empty set.
        SharedPreferences preferences = (SharedPreferences) field.get(AdCacheManager.getInstance(null));
        return preferences.getStringSet("tracking_types", new HashSet<String>());
    }

    private static List<String> requestsStartingWith(String prefix) {
        List<String> found = new ArrayList<>();
        for (String request : server.requests()) {
            if (request.startsWith(prefix)) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    public void reportsWithUserAgentAndParamsFollowsRedirectsAndRecordsTypesWhileDebugging() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TrackingReporter.debugEnabled = true;
        String tracker = server.baseUrl() + "/v1/tracking?v=1&tracking_type=%s&unit=reporter_unit";

        // a log writer that can't open its file: the trackers still go out when its queue (10) is full
        final File log = new File(StorageManager.getLogFilePath());
        // A directory at the log file's path keeps the writer from opening it, and mkdirs
        // returning true confirms nothing was there before.
        assertTrue(log.mkdirs());
        TrackingReporter.report(app, Collections.nCopies(14, String.format(tracker, "unlogged")), null);
        waitFor(new Callable<Boolean>() {
            // All fourteen identical trackers must reach the server; frequency counts only the
            // unlogged type.
            public Boolean call() { return Collections.frequency(trackings("reporter_unit"), "unlogged") == 14; }
        });
        // Removes the directory so later logging can create the file.
        assertTrue(log.delete());

        Map<String, String> params = new HashMap<>();
        params.put("session", "s1");
        TrackingReporter.report(app, Arrays.asList(String.format(tracker, "impression"),
                server.baseUrl() + "/redirect?to=" + URLEncoder.encode(String.format(tracker, "click"), "UTF-8")), params);

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The 14 earlier reports plus the impression and the click make 16, and the click
                // only arrives if the redirect is followed.
                return trackings("reporter_unit").size() == 16 && recordedTypes().contains("impression");
            }
        });
        String impression = requestsStartingWith("/v1/tracking?v=1&tracking_type=impression&unit=reporter_unit").get(0);
        assertTrue(impression, impression.contains("session=s1") && impression.matches(".*client_timestamp=\\d+.*"));
        String userAgent = SystemUtils.getUserAgent(app);
        assertFalse(userAgent.isEmpty());
        assertEquals(userAgent, server.lastUserAgent());
    }

    @Test
    public void anErrorIsRetriedWithAGrowingDelay() throws Exception {
        // The /fail path gets an error response and is retried; the loop waits for each of the
        // first three arrivals and notes the time it was seen.
        TrackingReporter.report(RuntimeEnvironment.getApplication(),
                Collections.singletonList(server.baseUrl() + "/fail?from=reporter_retry"), null);
        long[] seen = new long[3];
        for (int i = 0; i < seen.length; i++) {
            final int count = i + 1;
            waitFor(new Callable<Boolean>() {
                public Boolean call() { return requestsStartingWith("/fail?from=reporter_retry").size() >= count; }
            });
            seen[i] = System.currentTimeMillis();
        }
        // Times are taken when polling notices a request, so each can be late by a poll round of
        // about 20 ms plus idle time.
        long firstDelay = seen[1] - seen[0];
        long secondDelay = seen[2] - seen[1];
        // lower bounds only, with room for a late poll: a delay that stays at 1 s can't reach 1.5 s
        assertTrue("first retry after " + firstDelay + " ms", firstDelay >= 500);
        assertTrue("second retry after " + secondDelay + " ms", secondDelay >= 1500);
    }
}
