/*
 * Runs one app start under Robolectric and prints a timeline of what the user would see. It builds
 * MainActivity through Launch.create, which can serve splash and Capacitor config text read from
 * files named by system properties. It then steps the main looper in 100 ms slices for 15 s,
 * printing the top content view only when its description changes. A video splash can be answered
 * once, as prepared or as failed. Once the splash window has passed, the start page can be made to
 * fail. The web view, permission and window state left at the end are then printed.
 */
package ir.garrolin.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start (README): launches MainActivity as the phone's launcher does, lets the splash run out
 * and prints what a user then has. Run only by name: mvn test -Dtest=AppStart, with optional
 * -Dsplash=FILE and -Dcapacitor=FILE (served as splash-config.json and capacitor.config.json),
 * -Dvideo=prepared|error (how the phone's player answers a video splash; unset: it never does) and
 * -Dfail=error|STATUS|ssl (how the start page then fails).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // read returns null for an unset property, and Launch.create skips null texts, so the
        // app's own asset is used.
        ActivityController<MainActivity> launch = Launch.create(
            "splash-config.json", read("splash"),
            "capacitor.config.json", read("capacitor")
        );
        MainActivity activity = launch.get();
        launch.start().resume().visible();
        WebView webView = activity.getBridge().getWebView();
        // An empty value means the player never answers, so a video splash has to end on its own
        // timer.
        String video = System.getProperty("video", "");
        String shown = "";
        // This runs 151 steps, from t=0 to t=15000 inclusive, and each step moves the clock on 100
        // ms.
        for (int ms = 0; ms <= 15000; ms += 100) {
            View top = Launch.top(activity);
            if (top instanceof VideoView && !video.isEmpty()) {
                VideoView player = (VideoView) top;
                if (video.equals("error")) shadowOf(player).getOnErrorListener().onError(new MediaPlayer(), 1, 0);
                else shadowOf(player).getOnPreparedListener().onPrepared(new MediaPlayer());
                // Clearing the value makes the player answer only once, even while the video stays
                // on top.
                video = "";
            }
            String now = describe(activity, top);
            // The assignment inside the print updates shown, so repeated states are skipped.
            if (!now.equals(shown)) System.out.println("t=" + ms + "ms: " + (shown = now));
            Launch.idle(100);
        }
        String fail = System.getProperty("fail", "");
        if (!fail.isEmpty()) {
            // This fails the main frame, and the handler is non-null only for "ssl".
            SslErrorHandler handler = Launch.fail(webView, fail, true);
            // Gives the client's reaction time to run before the result is printed.
            Launch.idle(300);
            System.out.println("start page failed with " + fail
                + (handler == null ? "" : ", request cancelled: " + shadowOf(handler).wasCancelCalled()));
        }
        // This is null when the activity never asked for permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("web view visible: " + (webView.getVisibility() == View.VISIBLE));
        System.out.println("loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
        System.out.println("last script: " + shadowOf(webView).getLastEvaluatedJavascript());
        System.out.println("permissions asked: " + (asked == null ? "none" : Arrays.toString(asked.requestedPermissions)));
        // The colour is printed as raw ARGB hex, so 0xff001a33 prints as ff001a33.
        System.out.println("status bar colour: #" + Integer.toHexString(activity.getWindow().getStatusBarColor()));
    }

    private static String describe(MainActivity activity, View top) {
        String bars = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
            ? "bars hidden" : "bars shown";
        String view;
        if (top instanceof VideoView) view = "video splash";
        else if (top instanceof ImageView) view = "image splash " + Launch.drawn((ImageView) top);
        else if (top instanceof ViewGroup && ((ViewGroup) top).getChildCount() > 2) {
            // Child 5 is the brand group, and its children 1 and 2 are the name and tagline text
            // views, as SplashTest also reads them.
            ViewGroup brand = (ViewGroup) ((ViewGroup) top).getChildAt(5);
            view = "premium splash " + ((TextView) brand.getChildAt(1)).getText() + " / "
                + ((TextView) brand.getChildAt(2)).getText() + ", hero " + Launch.hero(top);
        } else {
            view = "web view";
        }
        // The window background is reported only when it is a plain colour.
        if (activity.getWindow().getDecorView().getBackground() instanceof ColorDrawable) {
            view += ", window background #" + Integer.toHexString(((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        }
        return view + ", " + bars;
    }

    private static String read(String property) throws Exception {
        String file = System.getProperty(property);
        // Reads the whole file as UTF-8, and returns null when the property is unset.
        return file == null ? null : new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
    }
}
