/*
 * Uses the period editor from Today against one stored period, ten to seven days back. A one-day
 * pick inside that period is refused as an overlap, and the draft is then discarded. Today is next
 * saved as ongoing, given an end and deleted, which leaves only the stored period.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logging, editing and deleting a period. */
@RunWith(RobolectricTestRunner.class)
public class PeriodEditorTest {
    @Test
    public void logEditAndDeleteAPeriod() throws Exception {
        int today = Dates.today(), month = Dates.monthStart(today);
        store().putPeriod("old", today - 10, today - 7);
        MainActivity a = welcomed();
        tap(a, "Period Starts");
        inDialog("Choose dates");
        // The current month is the latest one offered, so moving to a later month is disabled.
        assertFalse(find(a.getWindow().getDecorView(), "Next period month").isEnabled());
        tap(a, "Previous period month");
        assertTrue(shows(a, Dates.format(Dates.addMonth(month, -1), "MMMM yyyy")));
        tap(a, "Choose period month");
        // Picking today - 8 as both start and end selects a single day, which falls inside the
        // stored period.
        pickDate(today - 8);
        tap(a, "Choose period month");
        pickDate(today - 8);
        assertTrue(shows(a, "1 day selected"));
        tap(a, "Save period");
        assertEquals("This overlaps another period", ShadowToast.getTextOfLatestToast());
        tap(a, "Back");
        assertTrue(shows(dialog(), "Discard these dates?"));
        inDialog("Discard");
        assertNull(a.periodEditor);

        tap(a, "Period Starts");
        inDialog("Choose dates");
        tap(a, "Period date " + Dates.key(today));
        taps(a, "Still ongoing", "Save period");
        // Index 1 is the new period, which follows the stored one.
        assertNull(a.store.periods().get(1).end);
        tap(a, "End period");
        tap(a, "Period date " + Dates.key(today));
        tap(a, "Save period");
        assertEquals(Integer.valueOf(today), a.store.periods().get(1).end);
        taps(a, "Edit period", "Delete period");
        inDialog("Delete");
        assertEquals(1, a.store.periods().size());
        // With the new period deleted, Today shows its cycle card.
        assertNotNull(a.body.findViewWithTag("today-cycle-card"));
    }
}
