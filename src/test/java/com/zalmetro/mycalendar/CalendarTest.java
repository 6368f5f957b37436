/*
 * Checks the calendar tab through the screens, then the CycleCalendar rules directly: which cycle,
 * period day and ovulation a day falls in for logged, open and predicted cycles, and which single
 * mark visibleKind picks for a cell. Cells are found by the tag calendar-day- followed by
 * Dates.key of the day. Their content descriptions carry the marks shown.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.CycleCalendar.*;
import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calendar tab and the rules it draws by. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * Days are ints, and LAST is the first day of the previous month, so LAST + n is a day in that
     * month.
     */
    private static final int TODAY = Dates.today(), LAST = Dates.addMonth(Dates.monthStart(TODAY), -1);

    private static View cell(MainActivity a, int day) { return a.body.findViewWithTag("calendar-day-" + Dates.key(day)); }

    private static String heading(int day) { return Dates.format(day, "EEEE, d MMMM yyyy"); }

    @Test
    public void calendarTabShowsTheMonthAndTheChosenDay() throws Exception {
        Store s = store();
        s.setting("monday", true);
        s.putPeriod(null, LAST + 2, LAST + 5);
        s.field(LAST + 3, "note", "Cramps at night");
        MainActivity a = welcomed();
        tap(a, "Calendar");
        // With the monday setting on, the first weekday header is Mon.
        assertEquals("Mon", ((TextView) ((ViewGroup) find(a.body, "Mon").getParent()).getChildAt(0)).getText().toString());
        assertTrue(shows(a, PredictionText.home(store().prediction(TODAY), TODAY)));
        tap(a, "Previous month");
        assertEquals(Dates.format(LAST + 3, "d MMMM") + ", Logged period, notes", cell(a, LAST + 3).getContentDescription());
        // LAST + 16 is marked as the ovulation estimate until fertile days are shown, and then its
        // description becomes Cycle information.
        assertEquals(Dates.format(LAST + 16, "d MMMM") + ", Ovulation estimate", cell(a, LAST + 16).getContentDescription());
        tap(a, "Show fertile days");
        assertEquals(Dates.format(LAST + 16, "d MMMM") + ", Cycle information", cell(a, LAST + 16).getContentDescription());
        cell(a, LAST + 3).performClick();
        idle();
        assertTrue(shows(a, heading(LAST + 3)));
        // LAST + 3 is the second day of the period that starts at LAST + 2, in the first logged
        // cycle.
        assertTrue(shows(a, "Cycle day 2 \u00b7 cycle 1"));
        assertTrue(shows(a, "Period day 2"));
        assertTrue(shows(a, "Note: Cramps at night"));
        tap(a, "Edit this day");
        assertEquals("day", a.page);
        assertEquals(LAST + 3, a.editDay);
        a.onBackPressed();
        idle();
        cell(a, LAST + 20).performClick();
        idle();
        tap(a, "Log a period");
        // Logging a period on LAST + 20 adds a second stored period and switches the day view to
        // editing it.
        inDialog("Save start");
        assertEquals(2, store().periods().size());
        assertTrue(shows(a, "Edit period"));
    }

    @Test
    public void todayAndTheGuideOpenTheCalendarOnTheirDay() throws Exception {
        MainActivity a = welcomed();
        tap(a, "Calendar");
        tap(a, "Previous month");
        cell(a, LAST + 3).performClick();
        idle();
        tap(a, "Today");
        tap(a, "Open calendar");
        assertTrue(shows(a, heading(TODAY)));
        tap(a, "Previous month");
        cell(a, LAST + 3).performClick();
        // The guide is marked saved and rendered directly so its Explore button is on screen; that
        // button opens tab 1 on today.
        a.guide = new CycleGuide(a);
        a.guide.saved = true;
        a.render();
        tap(a, "Explore my calendar");
        assertEquals(1, a.tab);
        assertTrue(shows(a, heading(TODAY)));
    }

    @Test
    public void dayFollowsLoggedOpenPredictedAndProjectedCycles() {
        CycleEngine.Prediction p = new CycleEngine.Prediction();
        p.valid = true;
        p.cycleLength = 28;
        p.periodLength = 5;
        p.nextStart = 158;
        // Periods are passed newest first: an open one from 130 and a closed one from 100 to 103.
        // Ovulation falls 14 days before the next cycle start: 130 − 14 = 116, and later 214 − 14
        // = 200.
        CycleCalendar calendar = new CycleCalendar(Arrays.asList(new CycleEngine.Period("b", 130, null),
                new CycleEngine.Period("a", 100, 103)), p, 14);
        assertFalse(calendar.day(99).hasCycle);
        Day logged = calendar.day(102);
        // Day 102 is period day 3 and cycle day 3 of cycle 1; the cycle ends at 129, the day
        // before the next logged start.
        assertEquals(Arrays.asList("a", 3, 1, 3, 129, 116), Arrays.asList(logged.logged.id, logged.periodDay, logged.cycleNumber,
                logged.cycleDay, logged.cycleEnd, logged.ovulation));
        assertNull(calendar.day(104).logged);
        assertTrue(calendar.day(116).ovulationDay);
        // Fertile days run from five days before ovulation to the day after it, so 111 to 117
        // around 116.
        assertEquals(Arrays.asList(false, true, true, false), Arrays.asList(calendar.day(110).fertile, calendar.day(111).fertile,
                calendar.day(117).fertile, calendar.day(118).fertile));
        // The open period takes the predicted length of 5, so 134 is its fifth day, and 135 is
        // past the period but still in cycle 2.
        assertEquals(5, calendar.day(134).periodDay);
        assertNull(calendar.day(135).logged);
        assertEquals(2, calendar.day(135).cycleNumber);
        // The prediction starts at 158, so 162 is predicted period day 5 of cycle 3 and the first
        // predicted cycle, and 163 falls past the 5-day period.
        Day predicted = calendar.day(162);
        assertEquals(Arrays.asList(true, true, 5, 3, 1), Arrays.asList(predicted.projectedCycle, predicted.predictedPeriod,
                predicted.periodDay, predicted.cycleNumber, predicted.predictionNumber));
        assertFalse(calendar.day(163).predictedPeriod);
        Day projected = calendar.day(190);
        // Later cycles repeat every 28 days: 158 + 28 = 186, so 190 is cycle day 5 of cycle 4 and
        // prediction 2, and ovulation is 186 + 28 − 14 = 200.
        assertEquals(Arrays.asList(186, 5, 4, 2, 5, 200), Arrays.asList(projected.cycleStart, projected.cycleDay,
                projected.cycleNumber, projected.predictionNumber, projected.periodDay, projected.ovulation));
        // The calendar reads this prediction object on each call, so moving nextStart into the
        // logged cycle changes later results: the logged period stays and no predicted mark is
        // shown.
        p.nextStart = 132;
        Day both = calendar.day(133);
        assertTrue(both.projectedCycle && both.logged != null && !both.predictedPeriod);
    }

    @Test
    public void visibleKindPrefersLoggedThenPredictedThenOvulationThenFertile() {
        Day day = new Day();
        day.logged = new CycleEngine.Period("a", 1, 5);
        day.predictedPeriod = day.ovulationDay = day.fertile = true;
        // Logged wins when allowed. With LOGGED masked out, the day shows nothing rather than a
        // lower kind, and a true flag does the same for a predicted mark.
        assertEquals(LOGGED, day.visibleKind(ALL, true));
        assertEquals(0, day.visibleKind(ALL & ~LOGGED, false));
        day.logged = null;
        assertEquals(PREDICTED, day.visibleKind(ALL, false));
        assertEquals(0, day.visibleKind(ALL, true));
        assertEquals(OVULATION, day.visibleKind(ALL & ~PREDICTED, false));
        assertEquals(FERTILE, day.visibleKind(FERTILE, false));
        assertEquals(0, day.visibleKind(ALL & ~(PREDICTED | OVULATION | FERTILE), false));
    }
}
