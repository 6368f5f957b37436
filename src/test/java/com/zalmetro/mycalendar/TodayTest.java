/*
 * Runs the Today tab end to end under Robolectric with the static helpers imported from Phone. One
 * stored period seeds the cycle, and welcomed() gives the activity. The test then taps the Today
 * cards and buttons and checks the activity's tab, page, body texts and store after each step.
 * Each page opened from Today is closed with close() before the next card is tapped.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Today tab. */
@RunWith(RobolectricTestRunner.class)
public class TodayTest {
    /**
     * A day number, so that adding or subtracting an int moves by whole days.
     */
    final int today = Dates.today();

    @Test
    public void todayCardsAndTheMainAction() throws Exception {
        // A period that began ten days ago gives the countdown of 18: (today − 10) + 28 = today +
        // 18, the same 28-day cycle the widget test expects.
        store().putPeriod(null, today - 10, today - 6);
        MainActivity a = welcomed();
        assertEquals("18", text(a, "today-countdown"));
        tap(a, "Fertility details");
        inDialog("View calendar");
        assertEquals(1, a.tab);
        tap(a, "Today");
        View pet = a.body.findViewWithTag("today-companion");
        LinearLayout note = a.body.findViewWithTag("today-care-note");
        String tip = ((TextView) note.getChildAt(0)).getText().toString();
        pet.performClick();
        assertNotEquals(tip, ((TextView) note.getChildAt(0)).getText().toString());
        // Each tap on the companion changes the care note, so the loop taps until the note offers
        // a check-in. It stops after eight taps so that it cannot run forever.
        for (int i = 0; i < 8 && find(note, "Check in today") == null; i++) pet.performClick();
        tap(note, "Check in today");
        assertEquals("day", a.page);
        a.close();
        a.body.findViewWithTag("today-companion").performLongClick();
        assertEquals("companions", a.page);
        // Two taps on + 300 ml and one on minus leave 300 ml for the day, which the "300 / 2500
        // ml" check below expects once the goal is 2500.
        taps(a, "Back", "+ 300 ml", "+ 300 ml", "\u2212", "Drink water");
        inDialog("Daily goal \u00b7 2000 ml");
        type(dialog().getWindow().getDecorView(), "Daily goal (ml)", "2500");
        inDialog("Save");
        assertTrue(shows(a, "300 / 2500 ml"));
        tap(a, "Check in");
        inDialog("Happy");
        // One mood check-in counts as one of seven steps of the garden.
        assertEquals("1 / 7", text(a, "garden-progress"));
        // The note is written straight into the store, bypassing the screen, so the live column is
        // refreshed by hand and must report true before its text is checked.
        a.store.field(today, "note", "Calm");
        assertTrue(((TodayPanel.LiveColumn) a.body.findViewWithTag("today-live-status")).refresh());
        assertTrue(shows(a, "Note: Calm\nMoods: Happy\nWater: 300 ml"));
        tap(a, "Add Symptom");
        inDialog("Cramps");
        inDialog("Save");
        assertEquals("[\"Cramps\"]", a.store.day(today).getJSONArray("symptoms").toString());
        a.close();
        tap(a, "Edit today");
        assertEquals("day", a.page);
        a.close();
        tap(a, "My profile");
        assertEquals("profiles", a.page);
        a.close();
        tap(a, "Invite my partner");
        assertEquals("partner", a.page);
        a.close();
        tap(a, "Period Starts");
        inDialog("Save start");
        // periods() now holds two entries, and the one saved today comes after the earlier period,
        // at index 1.
        assertEquals(today, a.store.periods().get(1).start);
        // The setting is changed in the store, not through a tap, so render() rebuilds the tab to
        // show the Pregnancy card.
        a.store.setting("pregnancy", true);
        a.render();
        tap(a, "Pregnancy");
        inDialog("Stop pregnancy tracking");
        assertFalse(a.store.settings().getBoolean("pregnancy"));
    }

    /**
     * findViewWithTag gives null for an unknown tag, which makes getText throw a
     * NullPointerException; a tagged view that is not a TextView fails the cast.
     */
    private static String text(MainActivity a, String tag) { return ((TextView) a.body.findViewWithTag(tag)).getText().toString(); }
}
