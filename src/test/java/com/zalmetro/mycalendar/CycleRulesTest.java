/*
 * Checks the cycle rules directly, without the screen: PeriodRange's step-by-step choice of start
 * and end, CycleEngine.predict windows, TodaySummary and PeriodCheckIn states on given days, and
 * Store.putPeriod's refusals. Days are plain ints, so fixtures such as a period from day 1000 to
 * 1004 need no calendar. The helpers flatten each result into one space-separated string, so a
 * single assertion compares every field at once.
 */
package com.zalmetro.mycalendar;

import static org.junit.Assert.*;

import com.zalmetro.mycalendar.CycleEngine.Period;
import com.zalmetro.mycalendar.CycleEngine.Prediction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cycle rules that the setup guide, Today, the period editor and the check-in rest on. */
@RunWith(RobolectricTestRunner.class)
public class CycleRulesTest {
    /**
     * Shared by the today() cases: no periods, one period on days 1000 to 1004, and the same start
     * left open with a null end.
     */
    final List<Period> none = List.of(), closed = List.of(new Period("a", 1000, 1004)), open = List.of(new Period("a", 1000, null));

    @Test
    public void periodRangeChoices() {
        assertTrue(new PeriodRange("p", 100, null, false).ongoing);
        PeriodRange r = new PeriodRange(null, null, null, true);
        // Before any start is chosen, choosing an end and marking it ongoing are both refused; a
        // start of 111 is refused against a limit of 110.
        refused(() -> r.chooseEnd(100, 110));
        refused(() -> r.setOngoing(true));
        refused(() -> r.chooseStart(111, 110));
        r.chooseStart(100, 110);
        assertTrue(r.selectingEnd && !r.complete());
        // An end before the chosen start of 100 is refused.
        refused(() -> r.chooseEnd(99, 110));
        r.chooseEnd(104, 110);
        r.setOngoing(true);
        assertTrue(r.complete() && r.end == null);
        // Choosing a new start on a complete range makes it incomplete again, so a fresh end or
        // ongoing is needed.
        r.chooseStart(90, 110);
        assertFalse(r.complete());
    }

    @Test
    public void predictWindowsAndIrregularCycles() {
        // Each string reads nextStart, earliest-latest, irregular, fertilityAvailable; one start
        // at 1000 with a 28-day cycle expects 1028.
        assertEquals("1028 1023-1033 false false", window(starts(1000), 1010, 28, true, false));
        assertEquals("1113 1111-1115 false true", window(starts(1000, 1028, 1057, 1085), 1090, 30, true, false));
        // The gaps here are 25, 40 and 30 days, and the expected result marks the cycle irregular
        // with a window widened to 1118-1137.
        assertEquals("1125 1118-1137 true false", window(starts(1000, 1025, 1065, 1095), 1100, 28, true, false));
        assertEquals("1028 1021-1035 true false", window(starts(1000), 1010, 28, true, true));
        // With automatic off, the given 15-day cycle is expected to be used: 1000 + 15 = 1015.
        assertEquals("1015 1010-1022 true false", window(starts(1000), 1005, 15, false, true));
        // The start at 1400 lies after today (1230), and the expected 1256 is 1228 + 28, counted
        // from the last start before today.
        assertEquals("1256 1251-1261 true false", window(starts(1000, 1200, 1228, 1400), 1230, 28, true, false));
    }

    @Test
    public void todayStatesAndCheckInDays() {
        // Each string is the summary's state, value, unit, fertility state and fertile start, then
        // the check-in verdict: not eligible, eligible, or due with the cycle id and status.
        assertEquals("empty Your cycle Let's get to know\nyour cycle learning 0 | not eligible", today(none, 1010, false));
        assertEquals("period Day 3 of your period upcoming 1009 | not eligible", today(closed, 1002, false));
        assertEquals("period Day 7 of your period upcoming 1009 | not eligible", today(open, 1006, false));
        assertEquals("period Day 8 marked as ongoing upcoming 1009 | not eligible", today(open, 1007, false));
        // On day 1010 the closed period ended six days earlier; 18 days away is 1028 - 1010, a
        // 28-day cycle counted from 1000.
        assertEquals("countdown 18 days away current 1009 | eligible", today(closed, 1010, false));
        assertEquals("countdown 1 day away upcoming 1037 | eligible", today(closed, 1027, false));
        assertEquals("expected Today estimated start paused 0 | due a Your period is expected today", today(closed, 1028, false));
        assertEquals("late +1 day late paused 0 | due a 1 day late", today(closed, 1029, false));
        assertEquals("late +2 days late paused 0 | due a 2 days late", today(open, 1030, false));
        // today() passes 1030 as the due date, so day 1031 in pregnancy reads one day past it.
        assertEquals("pregnancy 1 days past your due date learning 0 | not eligible", today(closed, 1031, true));
    }

    @Test
    public void putPeriodRefusals() throws Exception {
        Store store = Phone.store();
        int t = Dates.today();
        store.putPeriod("a", t - 20, t - 16);
        store.putPeriod("open", t - 5, null);
        // Refusals come back as IllegalArgumentException messages; a start tomorrow is refused.
        assertEquals("A period cannot start in the future", refused(() -> store.putPeriod(null, t + 1, null)));
        refused(() -> store.putPeriod(null, t - 3, t - 4));
        // t - 16 is period a's end day, so a start there overlaps it.
        assertEquals("This overlaps another period", refused(() -> store.putPeriod(null, t - 16, t - 14)));
        // Ending on t - 5, the open period's start day, overlaps it as well.
        refused(() -> store.putPeriod(null, t - 7, t - 5));
        // Reusing id a replaces that period rather than adding a new one, so the count below stays
        // at three.
        store.putPeriod("a", t - 21, t - 15);
        store.putPeriod(null, t - 4, t - 2);
        assertEquals(3, store.periods().size());
        assertEquals(t - 21, store.periods().get(0).start);
    }

    /**
     * Runs the action, requires an IllegalArgumentException and returns its message, so callers
     * can check the text or ignore it.
     */
    private static String refused(ThrowingRunnable action) {
        return assertThrows(IllegalArgumentException.class, action).getMessage();
    }

    /**
     * Builds open periods (null end) with ids such as p1000 from each start day.
     */
    private static List<Period> starts(int... days) {
        List<Period> list = new ArrayList<>();
        for (int day : days) list.add(new Period("p" + day, day, null));
        return list;
    }

    private static String window(List<Period> periods, int today, int cycle, boolean automatic, boolean vary) {
        Prediction p = CycleEngine.predict(periods, today, cycle, 4, 14, automatic, vary);
        return p.nextStart + " " + p.earliestStart + "-" + p.latestStart + " " + p.irregular + " " + p.fertilityAvailable;
    }

    private static String today(List<Period> periods, int day, boolean pregnant) {
        // today() always predicts with a 28-day cycle and automatic on, using the predict overload
        // that has no vary flag.
        Prediction p = CycleEngine.predict(periods, day, 28, 4, 14, true);
        TodaySummary s = TodaySummary.create(periods, p, day, pregnant, 1030);
        PeriodCheckIn c = PeriodCheckIn.create(periods, p, day, pregnant);
        return s.state + " " + s.value + " " + s.unit + " " + s.fertilityState + " " + s.fertileStart
                + " | " + (!c.eligible ? "not eligible" : !c.due ? "eligible" : "due " + c.cycleId + " " + c.status());
    }
}
