package ir.garrolin.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as the phone's launcher does, and plays the phone's WebView to it. */
final class Launch {
    private Launch() {}

    /**
     * Serves the given assets (name, text, name, text, ...; a null text leaves the app's own) on a
     * device with a WebView installed, and creates the activity. Animation frames run only as the
     * main looper's clock is moved on.
     */
    static ActivityController<MainActivity> create(String... assets) {
        ShadowServedAssets.SERVED.clear();
        for (int i = 0; i + 1 < assets.length; i += 2) {
            if (assets[i + 1] != null) ShadowServedAssets.SERVED.put(assets[i], assets[i + 1]);
        }
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(MainActivity.class).create();
    }

    /**
     * Tells the web view's client that its current page failed, as the phone's WebView does:
     * {@code error} (a load error), {@code ssl} (returns the handler it gave) or an HTTP status.
     */
    static SslErrorHandler fail(WebView webView, String how, boolean mainFrame) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceRequest request = request(webView.getUrl(), mainFrame);
        if (how.equals("ssl")) {
            SslErrorHandler handler = new SslErrorHandler();
            client.onReceivedSslError(webView, handler, null);
            return handler;
        } else if (how.equals("error")) {
            client.onReceivedError(webView, request, new WebResourceError() {
                @Override
                public int getErrorCode() {
                    return WebViewClient.ERROR_HOST_LOOKUP;
                }

                @Override
                public CharSequence getDescription() {
                    return "net::ERR_NAME_NOT_RESOLVED";
                }
            });
        } else {
            client.onReceivedHttpError(webView, request,
                new WebResourceResponse("text/html", "UTF-8", Integer.parseInt(how), "Error", null, null));
        }
        return null;
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
