/*
 * Checks what SytaLiaSettings adds to an interstitial load: the GDPR consent value in the ad
 * request and, when automatic permission requests are on, a runtime request for whichever of the
 * phone-state and storage permissions the app still lacks. Both settings are set through static
 * calls, so restoreSettings resets them after each test to keep them from carrying over.
 */
package com.sytalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.sytalia.entity.GDPRStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StubServerTest {

    @After
    public void restoreSettings() {
        SytaLiaSettings.setGDPRConsent(null);
        SytaLiaSettings.enableAutoRequestPermissions(false);
    }

    /**
     * Loads with no listener, so the test waits for the request to reach the server and returns
     * its URL; each load uses a new unit name so adRequest finds only that request.
     */
    private static String load(Activity activity, final String unit) throws Exception {
        AtmosplayInterstitial.init(activity, "app").loadAd(unit, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return adRequest(unit) != null; }
        });
        return adRequest(unit);
    }

    @Test
    public void loadSendsTheConsentAndAsksForMissingPermissions() throws Exception {
        SytaLiaSettings.setGDPRConsent(GDPRStatus.NON_PERSONALIZED);
        SytaLiaSettings.enableAutoRequestPermissions(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // NON_PERSONALIZED consent goes out as gdpr=0.
        assertTrue(load(activity, "settings_unit").contains("&gdpr=0&"));
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void unknownConsentIsEmptyAndOnlyPermissionsStillMissingAreAsked() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no consent set the gdpr parameter is sent empty, and with automatic requests off no
        // permission is asked for.
        assertTrue(load(activity, "settings_unit_off").contains("&gdpr=&"));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        SytaLiaSettings.enableAutoRequestPermissions(true);
        // After phone state is granted, the next load asks only for storage, so each permission is
        // checked before the request is built.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        load(activity, "settings_unit_granted");
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
