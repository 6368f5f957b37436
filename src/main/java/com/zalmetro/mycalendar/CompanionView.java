/*
 * Shows a pet sprite with a small heart overlay and animates it, both with idle motions that
 * repeat on a timer and with reactions to taps and swipes. Both idle and react go through play,
 * which builds one AnimatorSet. Its end listener resets the sprite and schedules the next idle
 * round through later. A generation counter, raised by play and stop, lets listeners of replaced
 * or cancelled sets ignore their end events. Losing window focus, visibility or attachment calls
 * suspend, which drops all posted work and motion; regaining focus or visibility, or attaching,
 * schedules idle again. Preview instances move at half energy, are not made clickable, and are
 * hidden from accessibility.
 */
package com.zalmetro.mycalendar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.Property;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

final class CompanionView extends FrameLayout {
    /**
     * Clamped in the constructor, so a pet of -3 becomes 0 and values past the catalogue become
     * its last index.
     */
    final int pet;
    final boolean preview;
    final ImageView sprite;
    final ImageView heart;
    /**
     * The reaction style from 0 to 3 last chosen by react; it stays -1 until the first reaction.
     */
    int lastReaction = -1;

    /**
     * Counts reactions so that each tap moves on to the next of the four reaction styles.
     */
    private int taps;
    /**
     * Counts idle rounds so that each round moves on to the next of the four idle styles.
     */
    private int idleRound;
    /**
     * Raised by play and by stop; an animation's end listener acts only while this still equals
     * the id it was created with.
     */
    private int generation;
    /**
     * True while a horizontal drag is tilting the sprite, from the point the drag passes the touch
     * slop until up or cancel.
     */
    private boolean turning;
    /**
     * Set when a reaction is requested before layout; onLayout clears it and posts the reaction.
     */
    private boolean reactionAfterLayout;
    private float touchX;
    private float touchY;
    /**
     * The running animation set, or null; stop nulls it before cancelling so that the cancel
     * callback finds no current set.
     */
    private AnimatorSet motion;
    private final Runnable idle = this::idle;
    private final Runnable hideHeart;
    private final Runnable queuedReaction = this::react;

    CompanionView(MainActivity activity, int pet, int size, boolean preview) {
        super(activity);
        this.pet = Math.max(0, Math.min(PetCatalogue.NAMES.length - 1, pet));
        this.preview = preview;
        setClipChildren(false);
        setClipToPadding(false);

        sprite = PetCatalogue.icon(activity, this.pet, size);
        // A larger camera distance flattens the perspective of the rotationX and rotationY tilts
        // so the sprite does not look stretched toward the viewer.
        sprite.setCameraDistance(activity.dp(1200));
        addView(sprite, new LayoutParams(activity.dp(size), activity.dp(size),
                Gravity.CENTER));

        heart = Ui.icon(activity, R.drawable.ic_heart, 20);
        hideHeart = () -> heart.setAlpha(0);
        heart.setAlpha(0);
        LayoutParams hp = new LayoutParams(activity.dp(20), activity.dp(20),
                Gravity.END | Gravity.TOP);
        hp.topMargin = activity.dp(2);
        hp.rightMargin = activity.dp(2);
        addView(heart, hp);

        if (preview) {
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        } else {
            setClickable(true);
            setFocusable(true);
            setContentDescription(PetCatalogue.NAMES[this.pet]
                    + ", your companion. Tap to play, swipe to turn; hold to choose another.");
            setOnClickListener(view -> react());
        }
    }

    private boolean activeWindow() {
        return isAttachedToWindow() && hasWindowFocus()
                && getWindowVisibility() == VISIBLE
                && isShown();
    }

    /**
     * Requires strictly more than half the width and half the height to be on screen; a 100 px
     * wide view with exactly 50 px showing fails.
     */
    private boolean visible() {
        Rect rect = new Rect();
        return activeWindow()
                && getGlobalVisibleRect(rect)
                && rect.width() > getWidth() / 2
                && rect.height() > getHeight() / 2;
    }

    /**
     * An animator duration scale of 0 means the system has turned animations off. If reading the
     * setting fails, the animator check decides alone. Below Android O the check is missing and
     * motion is allowed.
     */
    private boolean motionAllowed() {
        try {
            if (Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) <= 0f) {
                return false;
            }
        } catch (Exception ignored) {
            // Fall back to the animator check below.
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Preview halves the motion, then the per-pet factor scales it; pet 5 in preview gives .5 ×
     * .65 = .325.
     */
    private float energy() {
        float n = preview ? .5f : 1f;
        float[] personality = {.85f, 1.1f, 1.15f, .95f, 1f, .65f, .75f,
                1f, 1.05f, .9f, .6f, 1.1f, .75f};
        return n * personality[pet];
    }

    private void later(long delay) {
        // Removing the pending idle first keeps at most one idle round queued.
        removeCallbacks(idle);
        if (activeWindow() && motionAllowed()) postDelayed(idle, delay);
    }

    private void idle() {
        if (!activeWindow() || !motionAllowed()) return;
        if (!visible()) {
            // While the view is mostly off screen, check again in 1.6 s instead of animating.
            later(1600);
            return;
        }
        // The style rotates with each round and is offset by pet, so pet 2 runs styles 2, 3, 0, 1
        // and repeats. Duration for pet 5 is 1800 + 2 × 160 = 2120 ms.
        int style = (pet + idleRound++) % 4;
        float e = energy();
        long duration = 1800 + (pet % 3) * 160L;
        if (style == 0) {
            play(duration, false, new float[]{1f, 1f + .032f * e, 1f},
                    new float[]{1f, 1f + .038f * e, 1f},
                    new float[]{0f, 0f}, new float[]{0f, 0f},
                    new float[]{0f, -Ui.dp(getContext(), 1.5f * e), 0f});
        } else if (style == 1) {
            play(duration, false, new float[]{1f, 1f}, new float[]{1f, 1f},
                    new float[]{0f, -2.3f * e, 2.3f * e, 0f},
                    new float[]{0f, 0f}, new float[]{0f, 0f});
        } else if (style == 2) {
            play(duration, false, new float[]{1f, 1f + .025f * e, 1f},
                    new float[]{1f, 1f - .025f * e, 1f},
                    new float[]{0f, 0f}, new float[]{0f, 0f},
                    new float[]{0f, -Ui.dp(getContext(), 2.5f * e), 0f});
        } else {
            play(duration, false, new float[]{1f, 1f}, new float[]{1f, 1f},
                    new float[]{0f, 2f * e, 0f},
                    new float[]{0f, Ui.dp(getContext(), 1.4f * e), 0f},
                    new float[]{0f, -Ui.dp(getContext(), 1.2f * e), 0f});
        }
    }

    void react() {
        if (!activeWindow()) return;
        // A preview first asks its parent to bring the parent's whole area on screen at once
        // (immediate = true), so the visibility check below can pass.
        if (preview && getParent() instanceof View) {
            View scroller = (View) getParent();
            scroller.requestRectangleOnScreen(
                    new Rect(0, 0, scroller.getWidth(), scroller.getHeight()), true);
        }
        if (!visible()) return;
        removeCallbacks(idle);
        removeCallbacks(hideHeart);
        // Cancels any running set without resetting, so the new animation starts from the sprite's
        // current pose.
        stop(false);
        lastReaction = (pet + taps++) % 4;
        if (!preview) {
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            announceForAccessibility(PetCatalogue.NAMES[pet] + " says hello");
        }
        // With motion off, only flash the heart for 700 ms; the sprite is snapped back to rest.
        if (!motionAllowed()) {
            reset();
            heart.setAlpha(1f);
            postDelayed(hideHeart, 700);
            return;
        }
        float e = energy();
        // Pet 4 gets 660 + 1 × 65 = 725 ms.
        long duration = 660 + (pet % 3) * 65L;
        if (lastReaction == 0) {
            play(duration, true,
                    new float[]{1f, 1f - .055f * e, 1f + .045f * e, 1f},
                    new float[]{1f, 1f + .05f * e, 1f - .025f * e, 1f},
                    new float[]{0f, 0f}, new float[]{0f, 0f},
                    new float[]{0f, -Ui.dp(getContext(), 7f * e), 0f,
                            -Ui.dp(getContext(), 3f * e), 0f});
        } else if (lastReaction == 1) {
            play(duration, true, new float[]{1f, 1f}, new float[]{1f, 1f},
                    new float[]{0f, -7f * e, 7f * e, -4f * e, 2f * e, 0f},
                    new float[]{0f, -Ui.dp(getContext(), 2f * e),
                            Ui.dp(getContext(), 2f * e), 0f},
                    new float[]{0f, 0f});
        } else if (lastReaction == 2) {
            play(duration, true, new float[]{1f, 1f + .065f * e, 1f},
                    new float[]{1f, 1f + .085f * e, 1f},
                    new float[]{0f, 3f * e, 0f}, new float[]{0f, 0f},
                    new float[]{0f, -Ui.dp(getContext(), 3f * e), 0f});
        } else {
            play(duration, true, new float[]{1f, 1f + .03f * e, 1f},
                    new float[]{1f, 1f + .03f * e, 1f},
                    new float[]{0f, -10f * e, 6f * e, 0f},
                    new float[]{0f, 0f},
                    new float[]{0f, -Ui.dp(getContext(), 4f * e), 0f});
        }
    }

    /**
     * Posts the reaction right away if the view has a layout; otherwise it flags one for onLayout
     * and asks for a layout pass.
     */
    void reactWhenLaidOut() {
        if (isLaidOut()) {
            post(queuedReaction);
        } else {
            reactionAfterLayout = true;
            requestLayout();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Preview views, and all views while motion is off, use plain click and long-press
        // handling.
        if (preview || !motionAllowed()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                turning = false;
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - touchX;
                float dy = event.getY() - touchY;
                // A move becomes a turn only when the horizontal distance passes the touch slop
                // and is larger than the vertical. The turn then cancels the pending long press,
                // stops current motion and keeps the parent, such as a scroller, from taking over
                // the gesture.
                if (!turning
                        && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(dy)) {
                    turning = true;
                    cancelLongPress();
                    removeCallbacks(idle);
                    stop(false);
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (turning) {
                    // The tilt follows the drag as a share of the view's size. A drag of half the
                    // width gives 24°, the limit. A vertical drag tilts the other way by up to
                    // 10°.
                    sprite.setRotationY(Math.max(-24f, Math.min(24f, dx / getWidth() * 48f)));
                    sprite.setRotationX(Math.max(-10f, Math.min(10f, -dy / getHeight() * 20f)));
                    return true;
                }
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
                // A swipe ends in a reaction instead of a click. The pressed state that the down
                // event set through super is cleared by hand.
                if (turning) {
                    turning = false;
                    setPressed(false);
                    getParent().requestDisallowInterceptTouchEvent(false);
                    react();
                    return true;
                }
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_CANCEL:
                // Cancelling snaps the sprite back to rest and retries idle after 650 ms.
                turning = false;
                stop(true);
                later(650);
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onLayout(boolean changed, int left,
            int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (reactionAfterLayout) {
            reactionAfterLayout = false;
            post(queuedReaction);
        }
    }

    /**
     * Clones the keyframes so the caller's array is left unchanged. The first keyframe is replaced
     * with the property's current value, so an animation that starts from a swipe tilt or an
     * interrupted pose does not jump.
     */
    private ObjectAnimator property(View view, Property<View, Float> property,
            float[] values) {
        values = values.clone();
        values[0] = property.get(view);
        return ObjectAnimator.ofFloat(view, property, values);
    }

    private void play(long duration, boolean react,
            float[] scaleX, float[] scaleY, float[] rotation,
            float[] x, float[] y) {
        stop(false);
        // Captured by the end listener below. A later play or stop raises generation, which makes
        // this set's listener do nothing.
        int id = ++generation;
        ArrayList<Animator> parts = new ArrayList<>();
        parts.add(property(sprite, View.SCALE_X, scaleX));
        parts.add(property(sprite, View.SCALE_Y, scaleY));
        parts.add(property(sprite, View.ROTATION, rotation));
        parts.add(property(sprite, View.TRANSLATION_X, x));
        parts.add(property(sprite, View.TRANSLATION_Y, y));

        // Reactions yaw at 12 × energy and idle rounds at 3 × energy. The yaw goes from the
        // current angle to -yaw, then to .6 × yaw, then to 0. The pitch goes to .35 × yaw and back
        // to 0.
        float yawAmount = (react ? 12f : 3f) * energy();
        parts.add(property(sprite, View.ROTATION_Y, new float[]{
                sprite.getRotationY(), -yawAmount, .6f * yawAmount, 0f}));
        parts.add(property(sprite, View.ROTATION_X, new float[]{
                sprite.getRotationX(), .35f * yawAmount, 0f}));

        // The heart is set back to its starting scale and offset before each reaction, then fades
        // in, rises 10 dp and fades out.
        if (react) {
            heart.setScaleX(0.75f);
            heart.setScaleY(0.75f);
            heart.setTranslationY(0f);
            parts.add(ObjectAnimator.ofFloat(heart, View.ALPHA,
                    0f, 1f, 1f, 0f));
            parts.add(ObjectAnimator.ofFloat(heart, View.TRANSLATION_Y,
                    0f, -Ui.dp(getContext(), 10)));
            parts.add(ObjectAnimator.ofFloat(heart, View.SCALE_X,
                    0.75f, 1.05f, 0.85f));
            parts.add(ObjectAnimator.ofFloat(heart, View.SCALE_Y,
                    0.75f, 1.05f, 0.85f));
        }
        motion = new AnimatorSet();
        motion.playTogether(parts);
        motion.setDuration(duration);
        motion.setInterpolator(new AccelerateDecelerateInterpolator());
        motion.addListener(new AnimatorListenerAdapter() {
            boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // stop raises generation before cancelling, so the end event of a cancelled or
                // replaced set fails this check and leaves the new motion alone.
                if (id == generation) {
                    motion = null;
                    reset();
                    if (!cancelled) {
                        // A finished, uncancelled set schedules the next idle round. A reaction by
                        // pet 3 waits 2100 + 3 × 260 = 2880 ms.
                        later((react ? 2100 : 2300) + (pet % 5) * 260L);
                    }
                }
            }
        });
        motion.start();
    }

    private void reset() {
        sprite.setScaleX(1f);
        sprite.setScaleY(1f);
        sprite.setRotation(0f);
        sprite.setRotationX(0f);
        sprite.setRotationY(0f);
        sprite.setTranslationX(0f);
        sprite.setTranslationY(0f);
        heart.setAlpha(0f);
        heart.setTranslationY(0f);
    }

    /**
     * Raising generation first means the end callback fired by cancel is ignored. When visual is
     * true, the sprite and heart are also snapped back to rest.
     */
    private void stop(boolean visual) {
        generation++;
        if (motion != null) {
            AnimatorSet old = motion;
            motion = null;
            old.cancel();
        }
        if (visual) reset();
    }

    /**
     * Clears every posted callback and any queued layout reaction, then stops and resets, so
     * nothing runs while the window is hidden, unfocused or detached.
     */
    private void suspend() {
        removeCallbacks(idle);
        removeCallbacks(hideHeart);
        removeCallbacks(queuedReaction);
        reactionAfterLayout = false;
        stop(true);
    }

    boolean moving() {
        return motion != null && motion.isRunning();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        later(650 + (pet % 5) * 170L);
    }

    @Override
    protected void onDetachedFromWindow() {
        suspend();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // sprite is null only until the constructor assigns it, so this skips a call that arrives
        // before then.
        if (sprite == null) return;
        if (visibility != VISIBLE) suspend();
        else later(650 + (pet % 5) * 170L);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (sprite == null) return;
        if (!focused) suspend();
        else later(650 + (pet % 5) * 170L);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        if (!preview) {
            // Reported as a button with a labelled long-click action, matching the click and
            // long-press handling that non-preview instances use.
            info.setClassName(Button.class.getName());
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_LONG_CLICK, "Choose companion"));
        }
    }
}
