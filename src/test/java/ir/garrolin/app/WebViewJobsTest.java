/*
 * Tests what the activity does to the Capacitor web view once it has started. It reloads the start
 * URL with a role=seller query, and injects a bootstrap script at once and again 1200 ms later. It
 * swaps in a support page when the main frame fails, and cancels SSL errors. Each case launches
 * with its own capacitor.config.json and runs to the first frame. It then reads the last URL
 * loaded and the last script evaluated from the shadow web view.
 */
package ir.garrolin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    /**
     * The bundled page that is loaded when no error path is configured.
     */
    private static final String OFFLINE = "file:///android_asset/public/offline.html";

    /** Launches with the given capacitor.config.json (null: the app's own) up to its first frame. */
    private static WebView start(String capacitorConfig) {
        WebView webView = Launch.create("capacitor.config.json", capacitorConfig)
            .start().resume().visible().get().getBridge().getWebView();
        // 50 ms lets the first frame and the immediate jobs run.
        Launch.idle(50);
        return webView;
    }

    private static String bootstrap(String url) {
        // The expected script embeds the URL text as given, so callers pass it already escaped for
        // a single-quoted JavaScript string.
        return "(function(r,u){try{document.documentElement.classList.add('ach-native-app','ach-splash-skip-boot','ach-pwa-html');"
            + "var s=document.getElementById('ach-pwa-splash');if(s){s.remove();}"
            + "if(r){localStorage.setItem('rc_forced_role',r);window.__RC_NATIVE_ROLE=r;}"
            + "if(u){localStorage.setItem('rc_server_url',u);}}catch(e){}})('seller','" + url + "')";
    }

    @Test
    public void startPageIsLoadedAgainWithTheRole() {
        // The default server URL gains role=seller as its only query parameter.
        assertEquals("https://localhost?role=seller", shadowOf(start(null)).getLastLoadedUrl());
    }

    @Test
    public void roleQueryReplacesEarlierRolesAndKeepsTheRest() {
        // In the first case, the earlier role and app_role are dropped. The other parameters are
        // ordered by key, with duplicates kept in order, and role=seller is appended. A URL that
        // already ends with role=seller is loaded unchanged, app_role included.
        String[][] cases = {
            {"http://localhost:8080/shop?a=1&role=customer&b=2&a=3&app_role=x", "http://localhost:8080/shop?a=1&a=3&b=2&role=seller"},
            {"http://localhost:8080/?role=seller&app_role=x", "http://localhost:8080/?role=seller&app_role=x"},
        };
        for (String[] c : cases) {
            WebView webView = start("{'server': {'url': '" + c[0] + "'}}");
            assertEquals(c[1], shadowOf(webView).getLastLoadedUrl());
        }
        // A page loaded before start that is not the server URL is left alone, and no script is
        // run on it.
        org.robolectric.android.controller.ActivityController<MainActivity> launch = Launch.create();
        WebView blank = launch.get().getBridge().getWebView();
        blank.loadUrl("about:blank");
        launch.start().resume().visible();
        Launch.idle(50);
        assertEquals("about:blank", shadowOf(blank).getLastLoadedUrl());
        assertNull(shadowOf(blank).getLastEvaluatedJavascript());
    }

    @Test
    public void bootstrapIsInjectedAtOnceAndAgainAfter1200Ms() {
        WebView webView = start(null);
        assertEquals(bootstrap("https://localhost?role=seller"), shadowOf(webView).getLastEvaluatedJavascript());
        // Evaluating "0" marks the log, so a later injection shows up.
        webView.evaluateJavascript("0", null);
        // At 1150 ms since start the marker is still last, and by 1250 ms the bootstrap has been
        // injected again.
        Launch.idle(1100);
        assertEquals("0", shadowOf(webView).getLastEvaluatedJavascript());
        Launch.idle(100);
        assertEquals(bootstrap("https://localhost?role=seller"), shadowOf(webView).getLastEvaluatedJavascript());

        // The config gives the URL it's\x, and the script must carry it as it\'s\\x.
        webView = start("{'server': {'url': 'http://localhost:8080/it\\'s\\\\x'}}");
        assertEquals(bootstrap("http://localhost:8080/it\\'s\\\\x?role=seller"), shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void failedMainFrameSwapsInTheSupportPageAndBootstrapsIt() {
        WebView webView = start(null);
        // A load error on the main frame loads the offline page.
        Launch.fail(webView, "error", true);
        assertEquals(OFFLINE, shadowOf(webView).getLastLoadedUrl());
        webView.evaluateJavascript("0", null);
        // The offline page is bootstrapped with the server URL without the role query.
        Launch.idle(200);
        assertEquals(bootstrap("https://localhost"), shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void supportPageIsTheErrorPathElseOfflineAndOnlyForMainFrameFailures() {
        // With an errorPath, a main-frame HTTP 404 loads that path under the server URL.
        WebView webView = start("{'server': {'errorPath': 'error.html'}}");
        Launch.fail(webView, "404", true);
        assertEquals("https://localhost/error.html", shadowOf(webView).getLastLoadedUrl());

        // Errors that are not on the main frame are ignored, and so is status 399. On the main
        // frame, status 400 does load the support page.
        String[][] cases = {{"error", "false"}, {"500", "false"}, {"399", "true"}};
        for (String[] c : cases) {
            webView = start(null);
            Launch.fail(webView, c[0], Boolean.parseBoolean(c[1]));
            assertEquals(c[0], "https://localhost?role=seller", shadowOf(webView).getLastLoadedUrl());
        }
        Launch.fail(webView, "400", true);
        assertEquals(OFFLINE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sslErrorIsCancelledByTheBridgeClient() {
        WebView webView = start(null);
        // The bridge's client cancels the handler it is given.
        assertTrue(shadowOf(Launch.fail(webView, "ssl", true)).wasCancelCalled());

        // This handler throws on its first cancel; the count of 2 shows that the client calls
        // cancel again. A null handler must not throw.
        class Refusing extends SslErrorHandler {
            int cancels;

            @Override
            public void cancel() {
                if (cancels++ == 0) throw new IllegalStateException("refused");
            }
        }
        Refusing refusing = new Refusing();
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, refusing, null);
        assertEquals(2, refusing.cancels);
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, null, null);
    }
}
