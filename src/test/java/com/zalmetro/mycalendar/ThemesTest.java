/*
 * Drives the Theme and Companions pages from Settings and Today. Light designs apply to the
 * running activity, while the dark one recreates it through its ActivityController, so the test
 * reads c.get() again after that tap. The companion test pauses the choreographer and marks the
 * window visible, so companion views can draw and react to taps without idle() running endless
 * animation frames.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The Themes and Companions pages, and the companion's reactions. */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {
    @Test
    public void designsApplyAtOnceAndTheDarkOneRebuildsTheScreen() throws Exception {
        store().setting("welcomed", true);
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        tap(a, "Settings");
        tap(a, "Theme");
        tap(a, "Apply Field Notes theme");
        // Field Notes keeps the same activity instance.
        assertSame(a, c.get());
        assertEquals(2, Ui.design);
        assertTrue(shows(a, "Using Field Notes"));
        tap(a, "Apply Moonlight theme");
        MainActivity dark = c.get();
        // Moonlight rebuilds the activity with the dark theme.
        assertNotSame(a, dark);
        assertEquals(R.style.AppThemeDark, dark.getThemeResId());
        assertTrue(shows(dark, "Using Moonlight"));
        tap(dark, "Back");
        // The rebuilt screen keeps its place, so Back returns to Settings.
        assertEquals("Settings", dark.toolbarTitle.getText().toString());
    }

    @Test
    public void petalPaletteColoursTheScreenAndThePetCanBeHidden() throws Exception {
        MainActivity a = welcomed();
        tap(a, "Settings");
        tap(a, "Theme");
        tap(a, "Colour palette");
        // Picks the fourth palette entry, index 3.
        shadowOf(dialog()).clickOnItem(3);
        idle();
        // The root gradient uses the colours Ui.pastel builds for index 3.
        assertArrayEquals(Ui.pastel(3, a).getColors(), ((GradientDrawable) a.root.getBackground()).getColors());
        tap(a, "Show pet");
        // A missing pet setting reads as true here, so false shows the toggle was saved.
        assertFalse(store().settings().optBoolean("pet", true));
        tap(a, "Pet appearance");
        assertEquals("Companions", a.toolbarTitle.getText().toString());
    }

    @Test
    public void companionsAreChosenAndPlayAndTodaysReactsToATap() throws Exception {
        // Frames only as time passes: else the companions' idle motion keeps idle() busy forever.
        ShadowChoreographer.setPaused(true);
        store().setting("welcomed", true);
        MainActivity a = launch().windowFocusChanged(true).get();
        // A phone shows the focused window; legacy graphics leave it hidden.
        a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idle(100);
        tap(a, "Kitten \u2661");
        tap(a, "Choose Fox");
        idle(50);
        CompanionView fox = a.body.findViewWithTag("pet-preview-4");
        assertEquals(4, store().settings().optInt("petStyle"));
        // Choosing records reaction 0; choosing the same fox again records reaction 1.
        assertEquals(0, fox.lastReaction);
        tap(a, "Choose Fox");
        assertEquals(1, fox.lastReaction);
        tap(a, "Care notes on Today");
        assertFalse(store().settings().optBoolean("careNotes", true));
        tap(a, "Show companion");
        assertFalse(store().settings().optBoolean("pet", true));
        // Choosing a companion turns a hidden companion back on.
        tap(a, "Choose Fox");
        assertTrue(store().settings().optBoolean("pet", false));
        tap(a, "Back");
        idle(50);
        CompanionView pet = a.body.findViewWithTag("today-companion");
        // Today's companion shows the chosen fox, style 4, and a tap sets its reaction to 0.
        assertEquals(4, pet.pet);
        pet.performClick();
        assertEquals(0, pet.lastReaction);
    }
}
