/*
 * Drives the Today period check-in through the real screen, starting from a period logged 28 to 24
 * days back. The question shows, and answering Not yet stores that answer on today's day entry. A
 * new start is saved only when it falls after the last period's end, and once that new period
 * exists the question is gone.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The period check-in on Today. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {
    @Test
    public void notYetThenAStartAfterTheLastPeriod() throws Exception {
        int today = Dates.today();
        store().putPeriod("last", today - 28, today - 24);
        MainActivity a = welcomed();
        assertNotNull(a.body.findViewWithTag("period-checkin-question"));
        tap(a, "A little reassurance");
        assertTrue(shows(dialog(), "Your cycle, at its own pace \u2661"));
        tap(a, "Not yet");
        assertEquals("notYet", a.store.day(today).getJSONObject("periodCheckIn").getString("answer"));
        assertTrue(shows(a, "Not yet \u00b7 checked in today \u2661\nYou can still save your start whenever you're ready."));
        tap(a, "Yes, it started \u2661");
        inDialog("Choose another day");
        // today - 24 is the previous period's own end day, so this start is refused with a toast
        // and the period count stays at one.
        pickDate(today - 24);
        inDialog("Save start");
        assertEquals("Choose a start after your previous period ended.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, a.store.periods().size());
        tap(a, "Yes, it started \u2661");
        inDialog("Choose another day");
        pickDate(today - 1);
        inDialog("Save start");
        assertEquals(today - 1, a.store.periods().get(1).start);
        assertNull(a.body.findViewWithTag("period-checkin-question"));
    }
}
