package ir.garrolin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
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
        // SERVED is static and outlives a test, so a previous test's texts must not leak into this
        // launch.
        ShadowServedAssets.SERVED.clear();
        // Reads name and text pairs; a trailing name without a text is ignored because of i + 1 <
        // length.
        for (int i = 0; i + 1 < assets.length; i += 2) {
            if (assets[i + 1] != null) ShadowServedAssets.SERVED.put(assets[i], assets[i + 1]);
        }
        // Registers an installed WebView package, so a lookup of the current WebView package finds
        // one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // With frames paused, animations move only when idle moves the clock, so fade timings in
        // tests follow the clock exactly.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(MainActivity.class).create();
    }

    /** The view on top of the activity's content: the splash while it is up, else the web view's. */
    static View top(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child is drawn on top; the splash sits above the web view's content until it is
        // removed.
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** The name of the drawable resource that an image view shows, or "none". */
    static String drawn(ImageView image) {
        // 0 means the drawable was not created from a resource.
        int id = shadowOf(image.getDrawable()).getCreatedFromResId();
        return id == 0 ? "none" : image.getResources().getResourceEntryName(id);
    }

    /** The name of the drawable on the hero image of a premium splash overlay. */
    static String hero(View overlay) {
        // Child 2 of the overlay is the hero image.
        return drawn((ImageView) ((ViewGroup) overlay).getChildAt(2));
    }

    /** Moves the main looper's clock on, running what falls due and a frame every 16 ms. */
    static void idle(long ms) {
        // Steps of at most 16 ms let a frame fall due in each step; idle(50) runs 16, 16, 16 and
        // 2.
        for (long step; ms > 0; ms -= step) {
            step = Math.min(16, ms);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Tells the web view's client that its current page failed, as the phone's WebView does:
     * {@code error} (a load error), {@code ssl} (returns the handler it gave) or an HTTP status.
     */
    static SslErrorHandler fail(WebView webView, String how, boolean mainFrame) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The request carries the web view's current URL; a mainFrame of false lets tests check
        // that subresource failures are ignored.
        WebResourceRequest request = request(webView.getUrl(), mainFrame);
        if (how.equals("ssl")) {
            SslErrorHandler handler = new SslErrorHandler();
            // The SslError is null, so the client sees only the handler.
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
            client.onReceivedHttpError(webView, request, new WebResourceResponse("text/html", "UTF-8", null) {
                @Override
                public int getStatusCode() {
                    // A how that is neither "ssl", "error" nor a number throws
                    // NumberFormatException here.
                    return Integer.parseInt(how);
                }
            });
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
