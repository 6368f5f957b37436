/*
 * Builds the text and state that the today screen shows, from logged periods, a cycle prediction
 * and today's day number. Pregnancy mode returns at once with a due-date countdown. Otherwise a
 * current period is found first, which then picks the cycle card (setup, period, countdown,
 * expected or late) and also decides the fertility card (learning, paused, current or upcoming).
 * Callers read the package-private fields after create returns.
 */
package com.zalmetro.mycalendar;

import java.util.List;

final class TodaySummary {
    /**
     * The "empty" state and "learning" fertility state stay in place only when the prediction is
     * invalid, since every other branch overwrites them.
     */
    String state = "empty", title, value, unit, date, hint, action, fertilityState = "learning", fertilityTitle, fertilityDate, fertilityHint, ovulationDate;
    int fertileStart, fertileEnd, ovulationDay;
    CycleEngine.Period current;
    boolean pregnancy;

    static TodaySummary create(List<CycleEngine.Period> periods, CycleEngine.Prediction prediction, int today, boolean preg, int dueDay) {
        TodaySummary s = new TodaySummary(); s.pregnancy = preg;
        if (preg) {
            // Value starts as the days left, floored at zero, and is replaced below once the due
            // day is past: due 200, today 203 gives "3" with "days past your due date".
            s.state = "pregnancy"; s.title = "YOUR PREGNANCY"; s.value = String.valueOf(Math.max(0, dueDay - today));
            s.unit = dueDay < today ? "days past your due date" : "days until your due date";
            if (dueDay < today) s.value = String.valueOf(today - dueDay);
            s.date = "Due " + Dates.format(dueDay, "d MMM yyyy"); s.hint = "A little care, one day at a time"; s.action = "Pregnancy"; return s;
        }
        // Keeps the last period in sorted order whose start is on or before today, so later
        // future-dated entries are ignored.
        CycleEngine.Period latest = null; for (CycleEngine.Period p : CycleEngine.sorted(periods)) if (p.start <= today) latest = p;
        // An open period (no end) counts as current until the predicted next start; a closed one
        // counts through its end day inclusive.
        if (latest != null && (latest.end == null ? today < prediction.nextStart : today <= latest.end)) s.current = latest;
        boolean missed = false;
        if (!prediction.valid) {
            s.title = "YOUR CYCLE"; s.value = "Your cycle"; s.unit = "Let's get to know\nyour cycle"; s.date = "Start with your last period";
            s.hint = "At your pace. You can explore first."; s.action = "Set up my cycle";
        } else if (s.current != null) {
            // An open period running well past its usual length is flagged: length 5, start 100,
            // today 108 gives 8 ≥ 8, so the check-in wording is used.
            missed = s.current.end == null && today - s.current.start >= prediction.periodLength + 3;
            s.state = "period"; s.title = missed ? "PERIOD CHECK-IN" : "PERIOD IN PROGRESS";
            s.value = "Day " + (today - s.current.start + 1); s.unit = missed ? "marked as ongoing" : "of your period";
            s.date = "Started " + Dates.format(s.current.start, "d MMM");
            // Once the predicted start has passed while a period is still current, no countdown is
            // shown and the user is asked to update dates.
            s.hint = prediction.nextStart >= today ? "Next estimate in " + (prediction.nextStart - today) + " days \u00b7 " + Dates.format(prediction.nextStart, "d MMM") : "Update your dates for the next prediction";
            s.action = s.current.end == null ? "End period" : "Edit period";
        } else {
            // The sign of until picks the state: next start 110, today 112 gives −2, shown as "+2"
            // and "days late".
            int until = prediction.nextStart - today; s.title = "NEXT PERIOD"; s.action = "Period Starts";
            if (until > 0) { s.state = "countdown"; s.value = String.valueOf(until); s.unit = until == 1 ? "day away" : "days away"; }
            else if (until == 0) { s.state = "expected"; s.value = "Today"; s.unit = "estimated start"; }
            else { s.state = "late"; s.title = "PERIOD CHECK-IN"; s.value = "+" + (-until); s.unit = -until == 1 ? "day late" : "days late"; }
            s.date = "Expected " + Dates.format(prediction.nextStart, "d MMM");
            // Late and irregular cycles show the earliest-to-latest range; regular ones show the
            // estimated period span from the next start.
            s.hint = until < 0 ? "Based on your estimate \u00b7 no new start logged" + (prediction.irregular ? "\nPossible start " + shortRange(prediction.earliestStart, prediction.latestStart) : "") : prediction.irregular ? "Possible start " + shortRange(prediction.earliestStart, prediction.latestStart) : "Estimated period " + shortRange(prediction.nextStart, prediction.nextStart + prediction.periodLength - 1);
        }
        if (!prediction.valid) {
            s.fertilityTitle = "Your fertility outlook";
            s.fertilityDate = "Start with your period dates";
            s.fertilityHint = "Add your last period for a starting estimate.";
        } else if (today >= prediction.nextStart && s.current == null) {
            s.fertilityState = "paused"; s.fertilityTitle = "Waiting for your next period";
            s.fertilityDate = "Log your period to refresh the dates";
            s.fertilityHint = "Your period estimate is due. Future fertility dates will refresh after you log a start.";
        } else {
            // Once this cycle's window has passed, project it one cycle ahead.
            int cycleShift = today > prediction.fertileEnd ? prediction.cycleLength : 0;
            // Example: window ends day 120, today 125, cycle 28, so start, end and ovulation all
            // move 28 days later; only one cycle is added.
            s.fertileStart = prediction.fertileStart + cycleShift; s.fertileEnd = prediction.fertileEnd + cycleShift;
            s.ovulationDay = prediction.ovulation + cycleShift;
            boolean fertile = today >= s.fertileStart && today <= s.fertileEnd; s.fertilityState = fertile ? "current" : "upcoming";
            s.fertilityTitle = fertile ? today == s.ovulationDay ? "Estimated ovulation today" : "You may be fertile now" : "Next fertile window";
            // Outside the window the day count is computed from the shifted start, so it is always
            // positive here.
            s.fertilityDate = (fertile ? "Fertile estimate \u00b7 " : "In " + (s.fertileStart - today) + (s.fertileStart - today == 1 ? " day" : " days") + " \u00b7 ") + shortRange(s.fertileStart, s.fertileEnd);
            s.ovulationDate = "Ovulation estimate \u00b7 " + Dates.format(s.ovulationDay, "d MMM");
            s.fertilityHint = prediction.irregular ? "Approximate only \u00b7 timing varies with irregular cycles" : !prediction.fertilityAvailable ? "Starting estimate \u00b7 still learning your pattern" : "Calendar estimate \u00b7 timing can change";
        }
        return s;
    }

    /**
     * Adds the year only to the end date, and only when the two days fall in different calendar
     * years.
     */
    static String shortRange(int a, int b) { int ay = Dates.calendar(a).get(java.util.Calendar.YEAR), by = Dates.calendar(b).get(java.util.Calendar.YEAR); return Dates.format(a, "d MMM") + " \u2013 " + Dates.format(b, ay != by ? "d MMM yyyy" : "d MMM"); }
}
