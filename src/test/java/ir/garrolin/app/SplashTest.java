/*
 * Tests the splash the activity puts over its content at launch: the premium overlay, the image
 * splash and the video splash. Each test serves its own splash-config.json text and takes the view
 * on top of the content. It moves the looper clock with Launch.idle and checks what is on top, or
 * whether the view has been detached. Timings bracket each end: the splash is checked still on top
 * shortly before its duration plus fade, then checked gone just after. The config text uses single
 * quotes, which the app's parser accepts.
 */
package ir.garrolin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * A 3000 ms splash whose only item is a video.
     */
    private static final String VIDEO = "{'durationMs': 3000, 'items': [{'name': 'splash_video', 'type': 'video'}]}";

    private static ActivityController<MainActivity> launch(String splashConfig) {
        return Launch.create("splash-config.json", splashConfig);
    }

    /**
     * FLAG_FULLSCREEN is the sign that the status and navigation bars are hidden.
     */
    private static boolean barsHidden(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void premiumSplashShowsItsSlidesThenFadesAndEnds() {
        // With no showPremium key, the premium overlay is built, and its slides follow the item
        // order.
        ActivityController<MainActivity> launch = launch("{'durationMs': 2000, 'tagline': 'Fast repairs',"
            + " 'items': [{'name': 'splash_ad_2'}, {'name': 'splash_ad_3'}]}");
        MainActivity activity = launch.get();
        View overlay = Launch.top(activity);
        // Child 5 is the brand group with the name and tagline, and child 6 is a progress bar.
        ViewGroup brand = (ViewGroup) ((ViewGroup) overlay).getChildAt(5);
        assertEquals("RIPART", ((TextView) brand.getChildAt(1)).getText().toString());
        assertEquals("Fast repairs", ((TextView) brand.getChildAt(2)).getText().toString());
        assertTrue(((ViewGroup) overlay).getChildAt(6) instanceof ProgressBar);
        assertEquals("splash_ad_2", Launch.hero(overlay));
        launch.start().resume().visible();
        // By 1300 ms the hero has moved from the first slide to the second.
        Launch.idle(1300);
        assertEquals("splash_ad_3", Launch.hero(overlay));
        // At 2200 ms, past the 2000 ms duration, the overlay is still attached while it fades.
        Launch.idle(900);
        assertSame(overlay, Launch.top(activity));
        // By 2500 ms the overlay has been removed and the web view is shown.
        Launch.idle(300);
        assertNull(overlay.getParent());
        assertEquals(View.VISIBLE, activity.getBridge().getWebView().getVisibility());
    }

    @Test
    public void imageSplashHoldsTheFirstListedDrawableForTheDuration() {
        // "missing" names no drawable and is passed over, so splash_ad_3 is shown and held; the
        // splash never rotates to splash_ad_2.
        ActivityController<MainActivity> launch = launch("{'showPremium': false, 'durationMs': 2000,"
            + " 'items': [{'name': 'missing'}, {'name': 'splash_ad_3'}, {'name': 'splash_ad_2'}]}");
        View image = Launch.top(launch.get());
        assertEquals("splash_ad_3", Launch.drawn((ImageView) image));
        launch.start().resume().visible();
        // At 1900 ms the image is still up, and by 2400 ms it is gone.
        Launch.idle(1900);
        assertSame(image, Launch.top(launch.get()));
        Launch.idle(500);
        assertNull(image.getParent());
        assertEquals(View.VISIBLE, launch.get().getBridge().getWebView().getVisibility());
    }

    @Test
    public void videoSplashPlaysMutedOnceReadyThenEndsOnce() {
        ActivityController<MainActivity> launch = launch(VIDEO);
        MainActivity activity = launch.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        VideoView video = (VideoView) Launch.top(activity);
        // The launch image sits just beneath the video, at the second-last index.
        ImageView launchImage = (ImageView) content.getChildAt(content.getChildCount() - 2);
        assertEquals("splash_launch", Launch.drawn(launchImage));
        launch.start().resume().visible();
        MediaPlayer player = new MediaPlayer();
        // Once the player is ready, the launch image is removed, the video starts and its volume
        // is set to 0.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertNull(launchImage.getParent());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        // At 2900 ms the video is still on top, and by 3400 ms it has been removed after the 3000
        // ms duration.
        Launch.idle(2900);
        assertSame(video, Launch.top(activity));
        Launch.idle(500);
        assertNull(video.getParent());
        // A completion that arrives after the end must not end the splash again; the same request
        // object shows that no second permission request was made.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void launchImageFadesWhenThePlayerFailsOrNeverAnswers() {
        ActivityController<MainActivity> failed = launch(VIDEO).start().resume().visible();
        VideoView video = (VideoView) Launch.top(failed.get());
        // The error listener returns true, the video is removed, and the launch image becomes the
        // top view.
        assertTrue(shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), 1, 0));
        View launchImage = Launch.top(failed.get());
        assertEquals("splash_launch", Launch.drawn((ImageView) launchImage));
        assertNull(video.getParent());
        // The launch image then fades out on the 3000 ms timer, and is gone by 3400 ms.
        Launch.idle(3400);
        assertNull(launchImage.getParent());

        // When the player never answers, the video stays on top at 2400 ms and gives way to the
        // launch image by 2600 ms. The launch image is gone by 3400 ms.
        ActivityController<MainActivity> silent = launch(VIDEO).start().resume().visible();
        video = (VideoView) Launch.top(silent.get());
        Launch.idle(2400);
        assertSame(video, Launch.top(silent.get()));
        Launch.idle(200);
        launchImage = Launch.top(silent.get());
        assertEquals("splash_launch", Launch.drawn((ImageView) launchImage));
        Launch.idle(800);
        assertNull(launchImage.getParent());
        assertEquals(View.VISIBLE, silent.get().getBridge().getWebView().getVisibility());
    }

    @Test
    public void endOfSplashRestoresTheWindowAndAsksForPermissions() {
        // A null text serves the app's own splash config, and that splash is over within 2000 ms.
        ActivityController<MainActivity> launch = launch(null).start().resume().visible();
        Launch.idle(2000);
        MainActivity activity = launch.get();
        Window window = activity.getWindow();
        assertEquals(View.VISIBLE, activity.getBridge().getWebView().getVisibility());
        // Only the web view's container is left in the content view.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        // The decor background, status bar and navigation bar are all set to the same opaque
        // 0xff001a33.
        assertEquals(0xff001a33, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        assertEquals(0xff001a33, window.getStatusBarColor());
        assertEquals(0xff001a33, window.getNavigationBarColor());
        assertFalse(barsHidden(activity));
        // The permissions are asked in this exact order, in a single request.
        assertArrayEquals(new String[] {
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.CAMERA", "android.permission.RECORD_AUDIO",
            "android.permission.READ_MEDIA_IMAGES", "android.permission.POST_NOTIFICATIONS"
        }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void regainedFocusHidesTheBarsOnlyWhileTheSplashIsUp() {
        ActivityController<MainActivity> launch = launch(null).start().resume().visible();
        MainActivity activity = launch.get();
        // While the splash is up, regaining focus hides the bars again even after the flag was
        // cleared. After the end, regaining focus leaves the bars shown.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.onWindowFocusChanged(true);
        assertTrue(barsHidden(activity));
        Launch.idle(2000);
        activity.onWindowFocusChanged(true);
        assertFalse(barsHidden(activity));
    }

    @Test
    public void durationIsClampedAndABadConfigLeavesTheDefaults() {
        // Each case gives a config, the milliseconds after which the splash must still be on top,
        // and the further milliseconds by which it must be gone. 50 ms is raised, so the splash is
        // still up at 500 ms and gone by 900 ms. 20000 ms is cut, so the splash is up at 11900 ms
        // and gone by 12300 ms. Unparsable text falls back to the default: up at 1700 ms and gone
        // by 2000 ms.
        String[][] cases = {
            {"{'showPremium': false, 'durationMs': 50}", "500", "400"},
            {"{'showPremium': false, 'durationMs': 20000}", "11900", "400"},
            {"{oops", "1700", "300"},
        };
        for (String[] c : cases) {
            MainActivity activity = launch(c[0]).start().resume().visible().get();
            View splash = Launch.top(activity);
            Launch.idle(Long.parseLong(c[1]));
            // The config text is used as the failure message to tell the cases apart.
            assertSame(c[0], splash, Launch.top(activity));
            Launch.idle(Long.parseLong(c[2]));
            assertNull(c[0], splash.getParent());
        }
        // A bad config also keeps the default hero, splash_ad_1, and the default tagline.
        View overlay = Launch.top(launch("{oops").get());
        assertEquals("splash_ad_1", Launch.hero(overlay));
        TextView tagline = (TextView) ((ViewGroup) ((ViewGroup) overlay).getChildAt(5)).getChildAt(2);
        assertEquals("همراه هوشمند تعمیر و آموزش", tagline.getText().toString());
    }

    @Test
    public void frontItemIsSplashAd1ElseTheFirstNamedOne() {
        // An item with no name is passed over, so the named video becomes a video splash.
        assertTrue(Launch.top(launch("{'items': [{'type': 'video'},"
            + " {'name': 'splash_video', 'type': 'video'}]}").get()) instanceof VideoView);
        // splash_ad_1 is chosen as the hero even when it is listed after a video item.
        View overlay = Launch.top(launch("{'items': [{'name': 'splash_video', 'type': 'video'},"
            + " {'name': 'splash_ad_1'}]}").get());
        assertEquals("splash_ad_1", Launch.hero(overlay));
        // A single named item marked as video still ends up as the premium hero here.
        overlay = Launch.top(launch("{'items': [{'name': 'splash_ad_2', 'type': 'video'}]}").get());
        assertEquals("splash_ad_2", Launch.hero(overlay));
    }

    @Test
    public void premiumOverlayHoldsAtLeast1200MsAndTellsItsHostAfterTheFade() {
        MainActivity activity = launch(null).start().resume().visible().get();
        // The test calls attach directly, on its own root, with an empty tagline. The callback
        // records each view it is told about.
        FrameLayout root = new FrameLayout(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(root);
        List<View> told = new ArrayList<>();
        FrameLayout overlay = RipartPremiumSplash.attach(activity, root, "", 0, R.drawable.splash_ad_1, null, told::add);
        // At 1150 ms the overlay is fully opaque, and by 1300 ms the fade has begun. The host is
        // told only after the fade, once, with the overlay, by 1600 ms.
        Launch.idle(1150);
        assertEquals(1f, overlay.getAlpha(), 0f);
        Launch.idle(150);
        assertTrue(overlay.getAlpha() < 1f);
        assertTrue(told.isEmpty());
        Launch.idle(300);
        assertEquals(List.of(overlay), told);
    }
}
