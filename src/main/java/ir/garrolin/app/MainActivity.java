/*
 * Hosts the web app in a bridge activity's web view and covers it with a splash overlay, built
 * from a bundled JSON asset, until a configured time has passed. onCreate installs the system
 * splash, builds the overlay, hides the web view and tags the user agent with the build role. It
 * then reloads the server URL with a role query and injects a script that stores the role and URL
 * in page storage. Every overlay path ends in hideSplashPromo or finishSplashOverlay, which
 * restore the system bars, reveal the web view and then ask for runtime permissions, so on those
 * paths permissions are requested only after the overlay leaves. Main-frame load failures swap in
 * a support page and run the bootstrap script again; splashOverlayView is the shared handle to
 * whichever view is due to be dismissed.
 */
package ir.garrolin.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Request code attached to the single batched request made by requestStartupPermissions.
     */
    private static final int RC_STARTUP_PERMISSIONS = 9001;
    /**
     * Bound to the main looper so the delayed dismissal runs on the UI thread, where views may be
     * animated and removed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The view hideSplashPromo will fade out. It is cleared as soon as dismissal starts, so a
     * second dismissal call finds null and only reveals the web view.
     */
    private View splashOverlayView;
    private static final int SPLASH_DEFAULT_MS = 1600;

    /**
     * Empty until the posted start-up task runs; loadSupportPage reuses it as the start URL when
     * it re-injects the bootstrap script.
     */
    private String lastServerUrl = "";
    /**
     * Read by onWindowFocusChanged, so the bars that regaining focus may bring back are hidden
     * again while the splash is up.
     */
    private boolean splashActive = false;
    /**
     * This and the next two fields are overwritten by loadSplashItems, so showConfiguredSplash
     * reads them only after loading the config.
     */
    private int splashDurationMs = SPLASH_DEFAULT_MS;
    private String splashTagline = "";
    private boolean splashShowPremium = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set once an overlay is showing or the video has failed; the video timeout checks it to
        // tell whether the player ever prepared or errored.
        final AtomicBoolean splashUiReady = new AtomicBoolean(false);
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // A condition that is always false lets the system splash leave at once so the custom
        // overlay takes over; the exit listener removes the system view without an animation.
        splashScreen.setKeepOnScreenCondition(() -> false);
        splashScreen.setOnExitAnimationListener(splashScreenView -> splashScreenView.remove());
        // installSplashScreen must run before super.onCreate, and the bridge field used below is
        // only available after it.
        super.onCreate(savedInstanceState);
        setSplashImmersive(true);
        // The overlay is built before the bridge checks, so it still shows and dismisses on its
        // own timers even when there is no web view.
        showConfiguredSplash(splashUiReady);

        final String appRole = appRole();

        // With no bridge web view the rest of setup is skipped; revealWebView then returns early
        // every time it is called.
        if (bridge == null || bridge.getWebView() == null) return;
        final WebView webView = bridge.getWebView();
        // Hidden until the splash overlay is dismissed.
        webView.setVisibility(View.INVISIBLE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        // The marker is appended only when absent, so the tag is never doubled. With role seller
        // the agent string ends in "/seller Capacitor".
        String ua = webSettings.getUserAgentString();
        if (ua == null) ua = "";
        if (!ua.contains("GarroLinNative")) {
            webSettings.setUserAgentString(ua + " GarroLinNative/" + appRole + " Capacitor");
        }

        // Keeps the bridge client's behaviour but sends main-frame failures to the support page
        // instead of the default error display.
        webView.setWebViewClient(
            new BridgeWebViewClient(bridge) {
                @Override
                public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error
                ) {
                    // Only a failed main document replaces the page; subresource failures, such as
                    // a missing image, go to the bridge handler.
                    if (request != null && request.isForMainFrame()) {
                        loadSupportPage(view);
                        return;
                    }
                    super.onReceivedError(view, request, error);
                }

                @Override
                public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse errorResponse
                ) {
                    // A main-document 404 or 503, for example, loads the support page, while a 500
                    // on a script or image passes through to the bridge handler.
                    if (
                        request != null &&
                        request.isForMainFrame() &&
                        errorResponse != null &&
                        errorResponse.getStatusCode() >= 400
                    ) {
                        loadSupportPage(view);
                        return;
                    }
                    super.onReceivedHttpError(view, request, errorResponse);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    if (handler == null) return;
                    try {
                        // The bridge client decides how to answer; if it throws, the request is
                        // cancelled so it is not left waiting for an answer.
                        super.onReceivedSslError(view, handler, error);
                    } catch (Exception ignored) {
                        handler.cancel();
                    }
                }
            }
        );

        // Posted so it runs after onCreate returns. It falls back to the web view's current URL,
        // and an empty URL or about:blank means there is nothing to reload.
        webView.post(() -> {
            String serverUrl = bridge.getServerUrl();
            if (serverUrl == null || serverUrl.isEmpty()) serverUrl = webView.getUrl();
            if (serverUrl == null || serverUrl.isEmpty() || "about:blank".equals(serverUrl)) {
                return;
            }
            lastServerUrl = serverUrl;
            String targetUrl = withRoleQuery(serverUrl, appRole);
            webView.loadUrl(targetUrl);
            // evaluateJavascript acts on whichever document is current, so the script runs now and
            // again after 1200 ms to reach the newly loaded page.
            injectBootstrap(webView, appRole, targetUrl);
            webView.postDelayed(() -> injectBootstrap(webView, appRole, targetUrl), 1200);
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can return after a system dialog with the bars showing, so they are hidden again
        // while the splash is still up.
        if (hasFocus && splashActive) {
            setSplashImmersive(true);
        }
    }

    /** Full-screen splash; status + nav bars return after premium splash ends. */
    private void setSplashImmersive(boolean immersive) {
        // The flag is recorded before the window check, so focus handling follows the requested
        // mode even when there is no window.
        splashActive = immersive;
        if (getWindow() == null) return;
        // While immersive, content is drawn behind the system bars; leaving immersive mode makes
        // the layout fit inside them again.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), !immersive);
        if (immersive) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // Short-edges cutout mode lets the overlay extend into a display notch; the attribute
            // exists only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // After the splash the bars get a fixed dark colour instead of staying transparent.
            getWindow().setStatusBarColor(Color.parseColor("#001a33"));
            getWindow().setNavigationBarColor(Color.parseColor("#001a33"));
        }

        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), decorView);
        if (controller != null) {
            if (immersive) {
                controller.hide(
                        WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars()
                );
                controller.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
            } else {
                controller.show(
                        WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars()
                );
            }
        }
        // Below API 30 the legacy visibility flags are also set, and they are reset to 0 when
        // immersive mode ends.
        if (immersive && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        } else if (!immersive && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            decorView.setSystemUiVisibility(0);
        }
    }

    /**
     * Reads the splash-config.json asset and shows its front-most item (video or
     * image carousel) over the web view until the configured duration has passed.
     */
    private void showConfiguredSplash(final AtomicBoolean splashUiReady) {
        // With no content root there is nothing to cover, so the method skips straight to the
        // post-splash steps.
        ViewGroup root = findViewById(android.R.id.content);
        if (root == null) {
            splashUiReady.set(true);
            revealWebView();
            requestStartupPermissions();
            return;
        }

        List<SplashItem> items = loadSplashItems();
        // The front item is the one named splash_ad_1, else the first item; it stays null when the
        // config yields no items.
        SplashItem front = null;
        for (SplashItem item : items) {
            if ("splash_ad_1".equals(item.name)) {
                front = item;
                break;
            }
        }
        if (front == null && !items.isEmpty()) {
            front = items.get(0);
        }

        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Recorded so dismissal can subtract time already spent. For example, with a 1600 ms
        // duration and a video that prepares after 500 ms, 1100 ms remain.
        final long splashStartedAt = System.currentTimeMillis();

        if (front != null && "video".equalsIgnoreCase(front.type)) {
            // Looks up a raw resource by the item's name; 0 means none exists, and control falls
            // through to the image path.
            int rawId = getResources().getIdentifier(front.name, "raw", getPackageName());
            if (rawId != 0) {
                // A still image sits under the video until the player is ready, so the screen is
                // never blank while the video loads.
                final ImageView fallback = new ImageView(this);
                fallback.setScaleType(ImageView.ScaleType.CENTER_CROP);
                fallback.setImageResource(R.drawable.splash_launch);
                root.addView(fallback, lp);

                final VideoView video = new VideoView(this);
                video.setBackgroundColor(Color.TRANSPARENT);
                video.setClickable(true);
                root.addView(video, lp);
                // Points dismissal at the video so the timed fade stops playback and fades it out.
                splashOverlayView = video;

                Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + rawId);
                video.setVideoURI(uri);
                video.setOnPreparedListener(
                    (mp) -> {
                        try {
                            // Plays once with the sound muted; a failure to set these is ignored
                            // and playback still starts.
                            mp.setLooping(false);
                            mp.setVolume(0f, 0f);
                        } catch (Exception ignored) {
                        }
                        root.removeView(fallback);
                        video.start();
                        splashUiReady.set(true);
                        setSplashImmersive(true);
                        scheduleSplashDismiss(splashStartedAt);
                    }
                );
                video.setOnErrorListener(
                    (mp, what, extra) -> {
                        // On error the video is dropped and the fallback image becomes the overlay
                        // to fade out; returning true stops VideoView from showing its own error
                        // dialog.
                        root.removeView(video);
                        splashOverlayView = fallback;
                        splashUiReady.set(true);
                        scheduleSplashDismiss(splashStartedAt);
                        return true;
                    }
                );
                // When the video ends, the overlay is hidden at once, even before the set
                // duration. The later timed call then finds the handle null and only reveals the
                // web view.
                video.setOnCompletionListener((mp) -> hideSplashPromo());
                // If the player is neither prepared nor failed within 2500 ms, the video is
                // dropped as on an error and dismissal is scheduled anyway so the splash cannot
                // hang.
                video.postDelayed(
                    () -> {
                        // Without this flag check, the timeout would remove a video that had
                        // already prepared and was playing.
                        if (!splashUiReady.get()) {
                            splashUiReady.set(true);
                            root.removeView(video);
                            splashOverlayView = fallback;
                            scheduleSplashDismiss(splashStartedAt);
                        }
                    },
                    2500L
                );
                return;
            }
        }

        // Takes, in config order, every item whose name resolves to a drawable; a video item
        // counts only if a drawable of the same name exists.
        ArrayList<Integer> carouselDrawables = new ArrayList<>();
        for (SplashItem item : items) {
            int id = getResources().getIdentifier(item.name, "drawable", getPackageName());
            if (id != 0) {
                carouselDrawables.add(id);
            }
        }
        // The poster is the first carousel drawable, else the bundled default image.
        int poster = R.drawable.splash_ad_1;
        if (!carouselDrawables.isEmpty()) {
            poster = carouselDrawables.get(0);
        } else if (front != null) {
            int id = getResources().getIdentifier(front.name, "drawable", getPackageName());
            if (id != 0) {
                poster = id;
                carouselDrawables.add(id);
            }
        }
        // Ensures the carousel always holds at least the poster.
        if (carouselDrawables.isEmpty()) {
            carouselDrawables.add(poster);
        }

        // No timer is scheduled on this path; the overlay is removed through the callback handed
        // to the helper, which runs finishSplashOverlay.
        if (splashShowPremium) {
            splashOverlayView =
                RipartPremiumSplash.attach(
                    this,
                    root,
                    splashTagline,
                    splashDurationMs,
                    poster,
                    carouselDrawables,
                    (overlay) -> finishSplashOverlay(overlay)
                );
            splashUiReady.set(true);
            setSplashImmersive(true);
            return;
        }

        // Plain path: a single clickable image that also absorbs taps meant for the hidden web
        // view, dismissed by the timer.
        final ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setClickable(true);
        imageView.setContentDescription("Ripart");
        imageView.setImageResource(poster);
        root.addView(imageView, lp);
        splashOverlayView = imageView;
        splashUiReady.set(true);
        setSplashImmersive(true);
        scheduleSplashDismiss(splashStartedAt);
    }

    /**
     * Ends the splash without a fade, taking the same final steps as hideSplashPromo's end action:
     * window background, system bars, web view, then permissions.
     */
    private void finishSplashOverlay(View overlay) {
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        splashOverlayView = null;
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(R.color.splash_bg);
        }
        setSplashImmersive(false);
        revealWebView();
        requestStartupPermissions();
    }

    private void scheduleSplashDismiss(final long splashStartedAt) {
        long elapsed = System.currentTimeMillis() - splashStartedAt;
        // Clamped at zero. For example, with a 1600 ms duration and 1900 ms already elapsed, the
        // delay is 0 and dismissal runs on the next loop pass.
        long delay = Math.max(0, splashDurationMs - elapsed);
        mainHandler.postDelayed(this::hideSplashPromo, delay);
    }

    private static class SplashItem {
        final String name;
        final String type;

        SplashItem(String name, String type) {
            this.name = name;
            // A null type counts as an image, so only an explicit video type takes the video path.
            this.type = type != null ? type : "image";
        }
    }

    private List<SplashItem> loadSplashItems() {
        ArrayList<SplashItem> items = new ArrayList<>();
        // Defaults are reset first, so a missing or empty asset leaves the default duration. A
        // later parse failure keeps any items and fields already read.
        splashDurationMs = SPLASH_DEFAULT_MS;
        try {
            String json = readAssetText("splash-config.json");
            if (json == null || json.isEmpty()) return items;
            JSONObject root = new JSONObject(json);
            // Bounded to 600–12000 ms. For example, 30000 becomes 12000 and 100 becomes 600.
            splashDurationMs = Math.max(600, Math.min(12000, root.optInt("durationMs", SPLASH_DEFAULT_MS)));
            splashTagline = root.optString("tagline", splashTagline);
            splashShowPremium = root.optBoolean("showPremium", true);
            JSONArray arr = root.optJSONArray("items");
            if (arr == null) return items;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject row = arr.optJSONObject(i);
                if (row == null) continue;
                // Rows without a name are skipped, because the name is what resolves to a
                // resource.
                String name = row.optString("name", "");
                String type = row.optString("type", "image");
                if (!name.isEmpty()) items.add(new SplashItem(name, type));
            }
        } catch (Exception ignored) {
        }
        return items;
    }

    private String readAssetText(String assetName) {
        // Reads the whole asset as UTF-8, ending every line, the last included, with a newline.
        // Any failure, such as a missing asset, returns null.
        try (
            InputStream in = getAssets().open(assetName);
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8)
            )
        ) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private void hideSplashPromo() {
        // This method can be called twice, by the timer and by video completion; the second call
        // finds null and only reveals the web view.
        if (splashOverlayView == null) {
            revealWebView();
            return;
        }
        final View overlay = splashOverlayView;
        // The handle is cleared before the fade starts, so a call made during the 220 ms animation
        // does not fade the same view again.
        splashOverlayView = null;
        if (overlay instanceof VideoView) {
            try {
                ((VideoView) overlay).stopPlayback();
            } catch (Exception ignored) {
            }
        }
        // The view is removed only when the fade ends, and the web view is revealed after it, so
        // there is no flash of the page underneath.
        overlay.animate()
            .alpha(0f)
            .setDuration(220)
            .withEndAction(() -> {
                if (overlay.getParent() != null) {
                    ((ViewGroup) overlay.getParent()).removeView(overlay);
                }
                if (getWindow() != null) {
                    getWindow().setBackgroundDrawableResource(R.color.splash_bg);
                }
                setSplashImmersive(false);
                revealWebView();
                requestStartupPermissions();
            })
            .start();
    }

    private void revealWebView() {
        if (bridge == null || bridge.getWebView() == null) return;
        WebView webView = bridge.getWebView();
        // Calling this more than once is harmless; it only changes visibility when the web view is
        // not already visible.
        if (webView.getVisibility() != View.VISIBLE) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    private void loadSupportPage(WebView view) {
        if (view == null) return;
        String errorUrl = null;
        try {
            // The bridge's configured error URL is preferred; if it is missing, empty or throws,
            // the bundled offline page is loaded.
            if (bridge != null) errorUrl = bridge.getErrorUrl();
        } catch (Exception ignored) {
        }
        if (errorUrl == null || errorUrl.isEmpty()) {
            view.loadUrl("file:///android_asset/public/offline.html");
        } else {
            view.loadUrl(errorUrl);
        }
        // Runs 200 ms later so the support page keeps the role and the last start URL in its
        // storage.
        view.postDelayed(() -> injectBootstrap(view, appRole(), lastServerUrl), 200);
    }

    /**
     * The build's role. An empty role falls back to customer so the user agent, role query and
     * bootstrap never carry an empty role.
     */
    private static String appRole() {
        return BuildConfig.RC_APP_ROLE.isEmpty() ? "customer" : BuildConfig.RC_APP_ROLE;
    }

    private void requestStartupPermissions() {
        // Collects every permission not yet granted into one request. Media-image and notification
        // permissions are checked from API 33, and storage reading only up to API 32. When
        // everything is granted, no request is made.
        ArrayList<String> needed = new ArrayList<>();
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            needed.add(Manifest.permission.CAMERA);
        }
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            needed.add(Manifest.permission.RECORD_AUDIO);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                needed.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                needed.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                needed.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                needed.toArray(new String[0]),
                RC_STARTUP_PERMISSIONS
            );
        }
    }

    private static void injectBootstrap(WebView webView, String role, String startUrl) {
        if (webView == null) return;
        // Backslashes are escaped before quotes so the backslash added for a quote is not doubled.
        // For example, O'x becomes O\'x inside the single-quoted script argument.
        String r = role == null ? "" : role.replace("\\", "\\\\").replace("'", "\\'");
        String u = startUrl == null ? "" : startUrl.replace("\\", "\\\\").replace("'", "\\'");
        // The script adds page classes, removes the element with the web splash id, and stores the
        // role and URL in localStorage and a window global; any script error is swallowed.
        String js =
            "(function(r,u){try{document.documentElement.classList.add('ach-native-app','ach-splash-skip-boot','ach-pwa-html');var s=document.getElementById('ach-pwa-splash');if(s){s.remove();}" +
            "if(r){localStorage.setItem('rc_forced_role',r);window.__RC_NATIVE_ROLE=r;}" +
            "if(u){localStorage.setItem('rc_server_url',u);}" +
            "}catch(e){}})('" + r + "','" + u + "')";
        // A null callback means the script's result is ignored.
        webView.evaluateJavascript(js, null);
    }

    /** Returns the URL with its role query parameter set to the given role, dropping any app_role. */
    private static String withRoleQuery(String urlStr, String role) {
        try {
            Uri uri = Uri.parse(urlStr);
            String existing = uri.getQueryParameter("role");
            // A matching role returns the URL untouched, even when an app_role parameter is
            // present.
            if (role.equals(existing)) return urlStr;
            // Rebuilds the query without role or app_role and appends role last. For example,
            // ?a=1&app_role=x with role seller becomes ?a=1&role=seller.
            Uri.Builder b = uri.buildUpon().clearQuery();
            for (String name : uri.getQueryParameterNames()) {
                if ("role".equals(name) || "app_role".equals(name)) continue;
                for (String value : uri.getQueryParameters(name)) {
                    b.appendQueryParameter(name, value);
                }
            }
            b.appendQueryParameter("role", role);
            return b.build().toString();
        } catch (Exception e) {
            // Fallback for URLs that Uri cannot read as hierarchical: it appends the role without
            // parsing, using & when a query already exists.
            String sep = urlStr.contains("?") ? "&" : "?";
            return urlStr + sep + "role=" + role;
        }
    }
}
