/*
 * Checks that a default launch keeps the web view invisible until the splash has ended, and that
 * it is then shown with JavaScript, DOM storage and geolocation on. It also checks that the user
 * agent gets the native marker suffix exactly once.
 */
package ir.garrolin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchRevealsTheConfiguredWebViewAfterTheSplash() {
        ActivityController<MainActivity> launch = Launch.create();
        WebView webView = launch.get().getBridge().getWebView();
        // The web view stays invisible before start, while the splash covers it.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        launch.start().resume().visible();
        // 3000 ms is past the default splash end, which SplashTest puts between 1700 and 2000 ms.
        Launch.idle(3000);
        assertEquals(View.VISIBLE, webView.getVisibility());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(((RoboWebSettings) settings).getGeolocationEnabled());
        String agent = settings.getUserAgentString();
        assertTrue(agent, agent.endsWith(" GarroLinNative/seller Capacitor"));
        // The first and last index are equal only when the marker appears exactly once.
        assertEquals(agent.indexOf("GarroLinNative"), agent.lastIndexOf("GarroLinNative"));
    }

    @Test
    public void userAgentThatHoldsTheMarkerIsNotExtended() {
        // Because this config already carries the marker, its suffix must stand alone, with
        // nothing appended after it.
        WebView webView = Launch.create("capacitor.config.json",
            "{\"appendUserAgent\": \"GarroLinNative/custom\"}").get().getBridge().getWebView();
        String agent = webView.getSettings().getUserAgentString();
        assertTrue(agent, agent.endsWith(" GarroLinNative/custom"));
    }
}
