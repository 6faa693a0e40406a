package com.sytalia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sytalia.stub.AdServerStub;

import org.junit.Before;
import org.junit.BeforeClass;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the ad server stand-in once and points the SDK at it (sytalia.host).
 */
public abstract class StubServerTest {
    protected static AdServerStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is static, so it starts once and is reused by every test class in the JVM.
        if (server == null) {
            server = AdServerStub.start();
        }
        // Set again for each class so the SDK always uses the stub server's address.
        System.setProperty("sytalia.host", server.baseUrl());
    }

    /**
     * Each test starts with no ads and no listeners, as a new app process would.
     */
    @Before
    public void clearAds() throws Exception {
        // Nulls every static field whose type is its own class, so the next access builds a fresh
        // instance. A non-static field of that type would make set(null, null) throw.
        for (Class<?> type : new Class<?>[]{com.sytalia.entity.AdCache.class, AdResourceManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * Runs the main looper until the condition holds (work on other threads posts back to it).
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idles before each check so callbacks posted from other threads have run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /**
     * @return the tracking types the stand-in got for the unit, in order
     */
    protected static List<String> trackings(String unit) {
        List<String> types = new ArrayList<>();
        // \b stops "reward_unit" from matching "reward_unit_x", since _ is a word character.
        Pattern pattern = Pattern.compile("tracking_type=([a-z_]+)&unit=" + unit + "\\b");
        for (String request : server.requests()) {
            Matcher matcher = pattern.matcher(request);
            if (request.startsWith("/v1/tracking") && matcher.find()) {
                types.add(matcher.group(1));
            }
        }
        return types;
    }

    /**
     * @return the last ad request the stand-in got for the unit
     */
    protected static String adRequest(String unit) {
        String last = null;
        for (String request : server.requests()) {
            // The trailing & stops "settings_unit" from matching "settings_unit_off".
            if (request.startsWith("/v1/ad?") && request.contains("ad_unit_id=" + unit + "&")) {
                last = request;
            }
        }
        return last;
    }
}
