/*
 * Shows a full-window launch overlay on top of an activity, with an icon, title, subtitle and
 * three pulsing dots, then removes itself after a short delay. show builds the view, attaches it
 * to the window's decor view and calls begin, which starts the dot pulse and posts the finish
 * runnable. When that runnable fires, fadeOut fades the view out before calling dismiss, or calls
 * dismiss at once when animations were off. While the overlay is up, the activity content is
 * hidden from accessibility services. dismiss restores that setting, stops timers and animations,
 * and detaches the view, and the dismissed flag makes repeated calls do nothing.
 */
package com.zalmetro.mycalendar;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class LaunchScreen extends FrameLayout {
    /**
     * Taken with elapsedRealtime at construction, so the logged duration is not affected by
     * wall-clock changes.
     */
    private final long shownAt = SystemClock.elapsedRealtime();
    /**
     * Kept in a field so removeCallbacks in dismiss receives the same instance that begin posted;
     * a new method reference would not match it.
     */
    private final Runnable finish = this::fadeOut;
    private final View appContent;
    /**
     * The content view's accessibility importance from before the overlay, written back in
     * dismiss.
     */
    private final int accessibility;

    private boolean dismissed;

    /**
     * Stays null when animators are disabled on Android O or later, and null then selects the
     * shorter delay and the dismissal without a fade.
     */
    private ValueAnimator pulse;

    private LaunchScreen(Activity activity, int color) {
        super(activity);
        setTag("cyclepetal_launch_screen");
        setBackground(Ui.pastel(color, activity));
        // Being clickable and focusable lets the overlay take touches and focus instead of the
        // content underneath.
        setClickable(true);
        setFocusable(true);

        appContent = activity.findViewById(android.R.id.content);
        accessibility = appContent.getImportantForAccessibility();
        // Hiding the descendants keeps screen readers on the overlay's own description while it
        // covers the content.
        appContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        LinearLayout body = Ui.column(activity);
        body.setGravity(Gravity.CENTER);
        Ui.pad(body, 28, 24, 28, 24);
        addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));

        ImageView icon = Ui.icon(activity, R.drawable.ic_flower, 96);
        LinearLayout.LayoutParams iconParams = Ui.lp(activity, 96, 96);
        iconParams.bottomMargin = Ui.dp(activity, 24);
        body.addView(icon, iconParams);

        TextView title = Ui.bold(activity, "CyclePetal", 32, Ui.INK);
        title.setGravity(Gravity.CENTER);
        body.addView(title, Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT));

        TextView subtitle = Ui.text(activity, "Your cycle, day by day", 16, Ui.PURPLE);
        subtitle.setGravity(Gravity.CENTER);
        Ui.pad(subtitle, 0, 12, 0, 0);
        body.addView(subtitle, Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT));

        Dots dots = new Dots(activity);
        LinearLayout.LayoutParams dotsParams = Ui.lp(activity, 64, 24);
        dotsParams.topMargin = Ui.dp(activity, 28);
        body.addView(dots, dotsParams);
        setContentDescription("Opening CyclePetal");

        // areAnimatorsEnabled only exists from Android O, so older versions always animate; newer
        // ones follow the system animator setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()) {
            icon.setScaleX(.92f);
            icon.setScaleY(.92f);
            icon.setAlpha(.6f);
            icon.animate().scaleX(1).scaleY(1).alpha(1).setDuration(420).start();

            // Runs phase from 0 to 1 every 700 ms and repeats until cancelled, redrawing the dots
            // on each frame.
            pulse = ValueAnimator.ofFloat(0, 1);
            pulse.setDuration(700);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.addUpdateListener(animation -> {
                dots.phase = (float) animation.getAnimatedValue();
                dots.invalidate();
            });
        }
    }

    static LaunchScreen show(Activity activity, int color) {
        LaunchScreen screen = new LaunchScreen(activity, color);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(screen,
                new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Called only after the view has been added to the decor view.
        screen.begin();
        return screen;
    }

    private void begin() {
        Log.i("CyclePetalLaunch", "Entrance shown");
        if (pulse != null) pulse.start();
        // Waits 180 ms when there is no animation and 500 ms when there is; the 160 ms fade
        // follows, so the animated path lasts about 660 ms.
        postDelayed(finish, pulse == null ? 180 : 500);
    }

    private void fadeOut() {
        // Ends here when dismiss has already run, for example after an early dismissal by a
        // caller.
        if (dismissed) return;
        if (pulse == null) {
            dismiss();
            return;
        }
        animate().alpha(0).setDuration(160).withEndAction(this::dismiss).start();
    }

    /**
     * Package-visible, so other code can close the overlay early; every step after the flag runs
     * at most once.
     */
    void dismiss() {
        if (dismissed) return;
        dismissed = true;
        // Removing the posted runnable stops a later fadeOut from restarting a fade on the
        // detached view.
        removeCallbacks(finish);
        animate().cancel();
        if (pulse != null) pulse.cancel();
        appContent.setImportantForAccessibility(accessibility);
        // The parent check covers a view that was already removed from its parent.
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        Log.i("CyclePetalLaunch",
                "Entrance finished after " + (SystemClock.elapsedRealtime() - shownAt) + " ms");
    }

    private static final class Dots extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float phase;

        Dots(Activity activity) {
            super(activity);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A quarter of the width, so the three dots sit at 1/4, 2/4 and 3/4 across.
            float gap = getWidth() / 4f;
            float radius = Ui.dp(getContext(), 3.5f);
            for (int index = 0; index < 3; index++) {
                // The dots are offset by a third of a cycle each. At phase 0, dot 0 gets cos(0) →
                // pulse 1 → alpha 255, and dot 1 gets cos(-2π/3) = -0.5 → pulse 0.25 → alpha 116.
                float pulse = (float) (.5 + .5 * Math.cos(
                        (phase - index / 3f) * Math.PI * 2));
                paint.setColor(index == 1 ? Ui.PINK : Ui.PURPLE);
                paint.setAlpha((int) (70 + 185 * pulse));
                canvas.drawCircle(gap * (index + 1), getHeight() / 2f, radius, paint);
            }
        }
    }
}
