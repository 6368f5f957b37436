/*
 * Draws the calendar tab into the activity's body as three cards: a month grid, a legend with the
 * two display switches, and details for the selected day. A CycleCalendar is built from the stored
 * periods, the current prediction and the luteal length, and it supplies each day's colour kind.
 * The view state lives on the MainActivity: month is the first day of the shown month and
 * calendarSelected is the chosen day. Every tap changes that state or a setting and then calls
 * render(), which rebuilds the whole screen.
 */
package com.zalmetro.mycalendar;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * The calendar tab: a month grid coloured by CycleCalendar, its legend and filters, and the
 * selected day's details.
 */
final class CalendarTab {
    private CalendarTab() {}

    static void draw(MainActivity a) throws Exception {
        a.screen("Calendar", null, null);
        JSONObject settings = a.store.settings();
        int today = Dates.today();
        boolean predictions = settings.optBoolean("showPredictions", true), fertile = settings.optBoolean("showFertile", true);
        // When fertile days are hidden, the FERTILE and OVULATION bits are cleared from the mask,
        // so those days fall back to whatever other kind they carry.
        int mask = fertile ? CycleCalendar.ALL : CycleCalendar.ALL & ~(CycleCalendar.FERTILE | CycleCalendar.OVULATION);
        List<CycleEngine.Period> periods = a.store.periods();
        CycleEngine.Prediction prediction = a.store.prediction(today);
        CycleCalendar calendar = new CycleCalendar(periods, prediction, settings.optInt("lutealLength", 14));
        // A period just saved in the editor is selected once, then the user's own choice holds.
        for (CycleEngine.Period period : periods)
            if (period.id.equals(a.periodFocusId)) {
                // The month also jumps to the period's start, so the period is on screen. Clearing
                // periodFocusId makes this snap happen on one render only.
                a.calendarSelected = period.start;
                a.month = Dates.monthStart(period.start);
                a.periodFocusId = null;
            }

        LinearLayout card = a.card(a.body);
        Ui.pad(card, 10, 14, 10, 14);
        LinearLayout head = Ui.row(a);
        TextView previous = a.button("\u2039", Color.TRANSPARENT, Ui.PURPLE, () -> move(a, -1));
        previous.setContentDescription("Previous month");
        head.addView(previous, Ui.lp(a, 48, 44));
        TextView title = Ui.bold(a, Dates.format(a.month, "MMMM yyyy"), 18, Ui.INK);
        title.setGravity(Gravity.CENTER);
        title.setTag("calendar-month");
        head.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView next = a.button("\u203A", Color.TRANSPARENT, Ui.PURPLE, () -> move(a, 1));
        next.setContentDescription("Next month");
        head.addView(next, Ui.lp(a, 48, 44));
        card.addView(head, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));

        // first is the day in the grid's first column, on or before the month's first day
        // depending on the Monday setting. Day numbers are consecutive ints, so first + i walks
        // the grid.
        int first = Dates.weekStart(a.month, settings.optBoolean("monday"));
        int days = Dates.calendar(a.month).getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout names = Ui.row(a);
        for (int i = 0; i < 7; i++) {
            TextView name = Ui.text(a, Dates.format(first + i, "EEE"), 12, Ui.MUTED);
            name.setGravity(Gravity.CENTER);
            names.addView(name, new LinearLayout.LayoutParams(0, a.dp(28), 1));
        }
        card.addView(names, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
        // The row count is the ceiling of (leading blanks + days in month) / 7. For a 31-day month
        // whose first day is 3 columns in, that is (3 + 31 + 6) / 7 = 5 rows; if it is 6 columns
        // in, it is (6 + 31 + 6) / 7 = 6 rows.
        for (int week = 0; week < (a.month - first + days + 6) / 7; week++) {
            LinearLayout row = Ui.row(a);
            for (int i = 0; i < 7; i++) {
                int day = first + week * 7 + i;
                // Cells outside the month keep their place in the grid but show no text, colour,
                // tag or click handler.
                boolean inMonth = day >= a.month && day < a.month + days;
                int kind = inMonth ? calendar.day(day).visibleKind(mask, !predictions) : 0;
                // NOTES is added on top of the cycle kind, so a notes day still keeps its period
                // or fertile colour.
                if (inMonth && a.hasEntry(a.store.day(day))) kind |= CycleCalendar.NOTES;
                TextView cell = Ui.text(a, inMonth ? Dates.format(day, "d") + ((kind & CycleCalendar.NOTES) != 0 ? "\n\u2022" : "") : "",
                        15, day == today ? Ui.HOT : Ui.INK);
                cell.setGravity(Gravity.CENTER);
                if (inMonth) {
                    boolean chosen = day == a.calendarSelected;
                    // NOTES is stripped before choosing the colour and label, so notes show only
                    // as the dot and ", notes". The selected day gets a purple outline instead of
                    // a white one.
                    cell.setBackground(Ui.outline(CycleCalendar.color(kind & ~CycleCalendar.NOTES), chosen ? Ui.PURPLE : Color.WHITE, 10, a));
                    cell.setTag("calendar-day-" + Dates.key(day));
                    cell.setContentDescription(Dates.format(day, "d MMMM") + ", " + CycleCalendar.label(kind & ~CycleCalendar.NOTES)
                            + ((kind & CycleCalendar.NOTES) != 0 ? ", notes" : ""));
                    a.click(cell, () -> {
                        // Both the calendar's selection and the activity-wide selected day move to
                        // the tapped day before the redraw.
                        a.calendarSelected = day;
                        a.selected = day;
                        a.render();
                    });
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, a.dp(46), 1);
                lp.setMargins(a.dp(1), a.dp(1), a.dp(1), a.dp(1));
                row.addView(cell, lp);
            }
            card.addView(row, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
        }

        LinearLayout legend = a.card(a.body);
        // The legend always lists all four kinds, even when predictions or fertile days are
        // switched off.
        for (int kind : new int[]{CycleCalendar.LOGGED, CycleCalendar.PREDICTED, CycleCalendar.FERTILE, CycleCalendar.OVULATION}) {
            LinearLayout item = Ui.row(a);
            Ui.pad(item, 0, 4, 0, 4);
            View swatch = new View(a);
            swatch.setBackground(Ui.shape(CycleCalendar.color(kind), 8, a));
            item.addView(swatch, Ui.lp(a, 18, 18));
            TextView label = Ui.text(a, CycleCalendar.label(kind), 14, Ui.INK);
            Ui.pad(label, 10, 0, 0, 0);
            item.addView(label);
            legend.addView(item, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
        }
        a.caption(legend, "\u2022 marks a day with notes");
        // Each switch saves its setting and redraws. The grid mask and the detail captions read
        // that setting on the next draw.
        a.toggle(legend, "Show predictions", null, predictions, on -> a.safe(() -> {
            a.store.setting("showPredictions", on);
            a.render();
        }));
        a.toggle(legend, "Show fertile days", null, fertile, on -> a.safe(() -> {
            a.store.setting("showFertile", on);
            a.render();
        }));
        a.caption(legend, PredictionText.home(prediction, today));

        // Changing month does not change calendarSelected, so the details can describe a day
        // outside the month on screen.
        int chosen = a.calendarSelected;
        CycleCalendar.Day day = calendar.day(chosen);
        LinearLayout details = a.card(a.body);
        details.setTag("calendar-details");
        a.title(details, Dates.format(chosen, "EEEE, d MMMM yyyy"));
        if (day.hasCycle) a.caption(details, "Cycle day " + day.cycleDay + " \u00b7 cycle " + day.cycleNumber);
        if (day.logged != null) a.caption(details, "Period day " + day.periodDay);
        else if (day.predictedPeriod && predictions) a.caption(details, "Predicted period \u00b7 day " + day.periodDay);
        // The fertility line needs both switches on. It names the day as ovulation, as the fertile
        // window, or otherwise gives the estimated ovulation date.
        if (day.hasCycle && predictions && fertile)
            a.caption(details, day.ovulationDay ? "Ovulation estimate" : day.fertile ? "Fertile window estimate"
                    : "Ovulation estimate \u00b7 " + Dates.format(day.ovulation, "d MMM"));
        JSONObject log = a.store.day(chosen);
        if (a.hasEntry(log)) a.caption(details, a.daySummary(log));
        a.fullButton(details, a.hasEntry(log) ? "Edit this day" : "Log this day", () -> a.edit(chosen));
        CycleEngine.Period logged = day.logged;
        // With no logged period on this day, it asks whether a period started here; otherwise it
        // opens the editor on that period's id, start and end.
        details.addView(a.button(logged == null ? "Log a period" : "Edit period", Color.TRANSPARENT, Ui.PURPLE, () -> {
            if (logged == null) a.periodDialog(null, chosen, null);
            else a.periodDialog(logged.id, logged.start, logged.end);
        }), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Moves the shown month by the given count (negative goes back) and leaves the selected day as
     * it is.
     */
    private static void move(MainActivity a, int months) throws Exception {
        a.month = Dates.addMonth(a.month, months);
        a.render();
    }
}
