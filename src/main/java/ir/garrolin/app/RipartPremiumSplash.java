/*
 * Builds a full-screen splash overlay in code, adds it to a caller's ViewGroup, animates it, and
 * after a set time fades it out and hands it to a Host callback. attach creates every view, stacks
 * them in a FrameLayout in drawing order (later children on top), then starts timed animators and
 * posts delayed runnables on the overlay. The hero zoom, backdrop rotation and progress bar share
 * one duration of at least 1200 ms. The particle and glow loops are endless and stop through
 * detach listeners. The carousel re-posts itself until the overlay loses its parent.
 */
package ir.garrolin.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Full-screen premium splash overlay: aurora background, ken-burns hero photo,
 * carousel crossfade, soft particles, caption, and a progress capsule.
 */
public final class RipartPremiumSplash {

    /**
     * Receives the overlay once its fade-out animation ends; removing it from root, if wanted, is
     * left to the implementation.
     */
    public interface Host {
        void onDismissOverlay(View overlay);
    }

    /**
     * Only static methods are exposed, so instances are never created.
     */
    private RipartPremiumSplash() {}

    /**
     * @param carouselResIds optional drawables cycled on the hero image
     */
    public static FrameLayout attach(
            Activity activity,
            ViewGroup root,
            String tagline,
            int durationMs,
            int primaryImageRes,
            List<Integer> carouselResIds,
            Host host) {

        FrameLayout overlay = new FrameLayout(activity);
        // A clickable, focusable overlay consumes touches and focus, so views under it in root do
        // not react while it is shown.
        overlay.setClickable(true);
        overlay.setFocusable(true);

        // Aurora backdrop
        View aurora = new View(activity);
        GradientDrawable auroraBg =
                new GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        new int[] {
                            Color.parseColor("#001a33"),
                            Color.parseColor("#0c4a6e"),
                            Color.parseColor("#0369a1")
                        });
        aurora.setBackground(auroraBg);
        overlay.addView(aurora, matchParent());

        // Soft glow orb
        ImageView glow = new ImageView(activity);
        glow.setImageResource(R.drawable.splash_premium_glow);
        glow.setAlpha(0.55f);
        // Width and height of the match-parent params are replaced below; the negative top and end
        // margins push the 320 dp orb partly past the top and end edges.
        FrameLayout.LayoutParams glowLp = matchParent();
        glowLp.gravity = Gravity.TOP | Gravity.END;
        glowLp.width = dp(activity, 320);
        glowLp.height = dp(activity, 320);
        glowLp.topMargin = dp(activity, -40);
        glowLp.setMarginEnd(dp(activity, -60));
        overlay.addView(glow, glowLp);

        // Hero photo
        ImageView hero = new ImageView(activity);
        hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.setImageResource(primaryImageRes);
        overlay.addView(hero, matchParent());

        // Vignette
        View vignette = new View(activity);
        vignette.setBackgroundResource(R.drawable.splash_premium_vignette);
        overlay.addView(vignette, matchParent());

        // Sparkle particles layer
        FrameLayout particleLayer = new FrameLayout(activity);
        overlay.addView(particleLayer, matchParent());
        addParticles(activity, particleLayer);

        // Brand stack
        LinearLayout brand = new LinearLayout(activity);
        brand.setOrientation(LinearLayout.VERTICAL);
        brand.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams brandLp = matchParent();
        brandLp.gravity = Gravity.CENTER;
        brandLp.bottomMargin = dp(activity, 72);
        brand.setPadding(dp(activity, 24), 0, dp(activity, 24), 0);

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.mipmap.ic_launcher);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(activity, 88), dp(activity, 88));
        logoLp.gravity = Gravity.CENTER_HORIZONTAL;
        logoLp.bottomMargin = dp(activity, 12);
        brand.addView(logo, logoLp);

        TextView title = new TextView(activity);
        title.setText("RIPART");
        title.setTextColor(Color.WHITE);
        title.setTextSize(26f);
        title.setLetterSpacing(0.18f);
        title.setGravity(Gravity.CENTER);
        brand.addView(title);

        TextView sub = new TextView(activity);
        // A null or empty tagline falls back to the built-in default text.
        sub.setText(tagline != null && !tagline.isEmpty() ? tagline : "همراه هوشمند تعمیر و آموزش");
        sub.setTextColor(Color.parseColor("#BFE8FF"));
        sub.setTextSize(13f);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(activity, 6), 0, 0);
        brand.addView(sub);

        overlay.addView(brand, brandLp);

        // Progress capsule
        ProgressBar bar =
                new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The max of 1000 matches the 0..1000 range of the progress animator below, so the bar is
        // full exactly when that animator ends.
        bar.setMax(1000);
        bar.setProgress(0);
        GradientDrawable track = new GradientDrawable();
        track.setCornerRadius(dp(activity, 6));
        track.setColor(Color.parseColor("#33FFFFFF"));
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(dp(activity, 6));
        fill.setColors(
                new int[] {Color.parseColor("#38BDF8"), Color.parseColor("#818CF8"), Color.parseColor("#34D399")});
        fill.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        bar.setProgressDrawable(wrapProgressDrawable(track, fill));

        FrameLayout.LayoutParams barLp = matchParent();
        barLp.height = dp(activity, 5);
        barLp.gravity = Gravity.BOTTOM;
        barLp.leftMargin = dp(activity, 28);
        barLp.rightMargin = dp(activity, 28);
        barLp.bottomMargin = dp(activity, 28);
        overlay.addView(bar, barLp);

        // The overlay is attached before any animator starts or runnable is posted, and the
        // carousel later uses its parent to decide whether to continue.
        root.addView(overlay, matchParent());

        // Short durations are raised to a floor, e.g. durationMs 800 gives 1200 ms while 3000
        // stays 3000; this value times the zoom, rotation, progress and the dismiss delay.
        long animMs = Math.max(1200, durationMs);

        // Ken Burns (hero)
        ObjectAnimator kenBurnsX = ObjectAnimator.ofFloat(hero, View.SCALE_X, 1.0f, 1.12f);
        ObjectAnimator kenBurnsY = ObjectAnimator.ofFloat(hero, View.SCALE_Y, 1.0f, 1.12f);
        kenBurnsX.setDuration(animMs);
        kenBurnsY.setDuration(animMs);
        kenBurnsX.setInterpolator(new AccelerateDecelerateInterpolator());
        kenBurnsY.setInterpolator(new AccelerateDecelerateInterpolator());

        // Aurora drift
        ObjectAnimator auroraShift = ObjectAnimator.ofFloat(aurora, View.ROTATION, 0f, 8f);
        auroraShift.setDuration(animMs);
        auroraShift.setInterpolator(new LinearInterpolator());

        // Glow pulse
        ObjectAnimator glowPulse = ObjectAnimator.ofFloat(glow, View.ALPHA, 0.35f, 0.85f, 0.45f);
        // This pulse repeats forever and is not part of the timed set, so it keeps running until
        // its view is detached, which cancels it.
        glowPulse.setDuration(2400);
        glowPulse.setRepeatCount(ValueAnimator.INFINITE);
        glowPulse.setRepeatMode(ValueAnimator.REVERSE);
        cancelOnDetach(glow, glowPulse);

        ValueAnimator progress = ValueAnimator.ofInt(0, 1000);
        progress.setDuration(animMs);
        progress.addUpdateListener(anim -> bar.setProgress((Integer) anim.getAnimatedValue()));

        AnimatorSet set = new AnimatorSet();
        // Only these four run in the timed set; the glow pulse is started separately because an
        // infinite repeat would never let a set finish.
        set.playTogether(kenBurnsX, kenBurnsY, auroraShift, progress);
        set.start();
        glowPulse.start();

        // Carousel crossfade
        List<Integer> slides = carouselResIds == null ? new ArrayList<>() : new ArrayList<>(carouselResIds);
        if (slides.size() > 1) {
            // A one-element array lets the anonymous Runnable update the index, which a plain
            // local could not. It starts at 0 and is advanced before use, so the first swap shows
            // slide 1; primaryImageRes is shown first and slide 0 only after wrapping, e.g. with
            // three slides the order is 1, 2, 0, 1.
            int[] idx = {0};
            // The interval splits the animation time across slides but never drops below 900 ms,
            // e.g. 3000 ms over 2 slides gives 1500, over 4 slides 750 is raised to 900.
            long step = Math.max(900, animMs / slides.size());
            Runnable cycle =
                    new Runnable() {
                        @Override
                        public void run() {
                            // Once the overlay has no parent the runnable returns without
                            // re-posting, which ends the cycle.
                            if (overlay.getParent() == null) return;
                            idx[0] = (idx[0] + 1) % slides.size();
                            int next = slides.get(idx[0]);
                            // The image swaps while fully transparent, in the end action of the
                            // 180 ms fade-out, then fades back in over 320 ms, so each change
                            // takes about 500 ms of the step.
                            hero.animate()
                                    .alpha(0f)
                                    .setDuration(180)
                                    .withEndAction(
                                            () -> {
                                                hero.setImageResource(next);
                                                hero.animate().alpha(1f).setDuration(320).start();
                                            })
                                    .start();
                            overlay.postDelayed(this, step);
                        }
                    };
            overlay.postDelayed(cycle, step);
        }

        // The fade-in starts alongside the timed set, so the first 280 ms of the zoom and progress
        // happen while the overlay is still becoming visible.
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(280).start();

        // The fade-out starts at animMs, when the timed set has finished, so the overlay is
        // visible for about animMs plus 260 ms before the host is called.
        overlay.postDelayed(
                () ->
                        overlay.animate()
                                .alpha(0f)
                                .setDuration(260)
                                .setListener(
                                        new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                if (host != null) host.onDismissOverlay(overlay);
                                            }
                                        })
                                .start(),
                animMs);

        return overlay;
    }

    private static void addParticles(Activity activity, FrameLayout layer) {
        // A fixed seed makes every splash produce the same dot sizes, colors, positions and
        // timings.
        Random rnd = new Random(42);
        int count = 14;
        for (int i = 0; i < count; i++) {
            View dot = new View(activity);
            // Dot size is 2 to 5 dp and alpha 90 to 189 out of 255, always white.
            int size = dp(activity, 2 + rnd.nextInt(4));
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.OVAL);
            g.setColor(Color.argb(90 + rnd.nextInt(100), 255, 255, 255));
            dot.setBackground(g);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            // The layer is not yet laid out when this runs, so its width is 0 and the 900 fallback
            // applies. Left margins fall in 0 to 899 and top margins in 0 to 1599; both are raw
            // pixels, not dp.
            lp.leftMargin = rnd.nextInt(Math.max(1, layer.getWidth() > 0 ? layer.getWidth() : 900));
            lp.topMargin = rnd.nextInt(1600);
            layer.addView(dot, lp);

            // Each dot rises by 40 to 119 dp over 1800 to 3999 ms and reverses, starting after up
            // to 799 ms, so the dots move out of step.
            ObjectAnimator drift = ObjectAnimator.ofFloat(dot, View.TRANSLATION_Y, 0f, -dp(activity, 40 + rnd.nextInt(80)));
            drift.setDuration(1800 + rnd.nextInt(2200));
            drift.setRepeatCount(ValueAnimator.INFINITE);
            drift.setRepeatMode(ValueAnimator.REVERSE);
            drift.setStartDelay(rnd.nextInt(800));
            drift.start();

            ObjectAnimator twinkle = ObjectAnimator.ofFloat(dot, View.ALPHA, 0.2f, 1f);
            // Twinkle periods of 900 to 2099 ms are independent of the drift, so fading and rising
            // do not line up.
            twinkle.setDuration(900 + rnd.nextInt(1200));
            twinkle.setRepeatCount(ValueAnimator.INFINITE);
            twinkle.setRepeatMode(ValueAnimator.REVERSE);
            twinkle.start();
            cancelOnDetach(dot, drift, twinkle);
        }
    }

    /** Endless animators don't stop when their view leaves the window, so they are cancelled then. */
    private static void cancelOnDetach(View view, Animator... animators) {
        // Attach events are ignored; cancellation happens on the first detach and is not undone if
        // the view is attached again.
        view.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {}

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        for (Animator animator : animators) animator.cancel();
                    }
                });
    }

    private static LayerDrawable wrapProgressDrawable(GradientDrawable track, GradientDrawable fill) {
        // The fill is wrapped in a horizontal clip anchored at the start, so only a share of it
        // matching the drawable level is drawn over the unclipped track.
        ClipDrawable clip = new ClipDrawable(fill, Gravity.START | Gravity.LEFT, ClipDrawable.HORIZONTAL);
        return new LayerDrawable(new Drawable[] {track, clip});
    }

    /**
     * Each call returns a new params object, so callers can change fields such as gravity or
     * margins without affecting other views.
     */
    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    private static int dp(Activity activity, int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to nearest, e.g. 5 dp at density
        // 2.75 is 13.75, giving 14 px. Negative inputs truncate toward zero, so -40 at 2.75 gives
        // -109.
        return (int) (value * density + 0.5f);
    }
}
