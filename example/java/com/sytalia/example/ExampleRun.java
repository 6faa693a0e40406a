package com.sytalia.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sytalia.presenter.AtmosplayAdActivity;
import com.sytalia.stub.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Runs the README's example under Robolectric, the host here, against the ad server stand-in (stubs/).
 * It does the host's part: starts ExampleActivity, then opens the ad activity that the SDK started. A WebView
 * runs no JavaScript under Robolectric, so it plays the page's part by calling the page's "atmosplay" bridge,
 * then taps the close button.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServerStub server = AdServerStub.start();
        // Set before the activity is built, because BusinessConstants.HOST_AD reads the property
        // on each request.
        System.setProperty("sytalia.host", server.baseUrl());
        ExampleActivity.print("ad server stand-in at " + server.baseUrl());

        ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Intent adIntent = null;
        // The request runs on worker threads, and its answer is posted to the main looper, which
        // only runs when idled here. The loop polls up to 500 times at 20 ms, about 10 s.
        for (int i = 0; i < 500 && adIntent == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            adIntent = shadowOf(host).getNextStartedActivity();
        }
        assertNotNull("the ad was not shown", adIntent);

        AtmosplayAdActivity ad = Robolectric.buildActivity(AtmosplayAdActivity.class, adIntent).setup().get();
        // These index paths follow the ad activity's view tree: the WebView is child 0, and the
        // close button is child 2 of child 1.
        ViewGroup adView = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        Object bridge = shadowOf((WebView) adView.getChildAt(0)).getJavascriptInterface("atmosplay");
        for (String event : new String[]{"videoDidStartPlaying", "videoDidEndPlaying"}) {
            ExampleActivity.print("page calls atmosplay." + event + "()");
            // Called by reflection because the bridge's class is not visible here.
            bridge.getClass().getMethod(event).invoke(bridge);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Advances the main looper's clock by one second, so tasks delayed up to then run before
        // the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ExampleActivity.print("user taps the close button");
        ((ViewGroup) adView.getChildAt(1)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }
}
