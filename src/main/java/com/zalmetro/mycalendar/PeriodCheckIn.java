/*
 * Decides from the logged periods, a prediction and the pregnancy flag whether a period check-in
 * applies today, and keeps the result as immutable fields. create finds the latest period starting
 * on or before today and checks whether it still counts as ongoing; the constructor then derives
 * due and lateDays, which status and message turn into user text.
 */
package com.zalmetro.mycalendar;

import java.util.List;

final class PeriodCheckIn {
    final boolean eligible, due;
    final int expectedStart, lateDays;
    final String cycleId;

    private PeriodCheckIn(boolean eligible, int expectedStart, int today, String cycleId) {
        this.eligible = eligible;
        this.expectedStart = expectedStart;
        this.cycleId = cycleId;
        // For example, with expectedStart 100 and today 103, due is true and lateDays is 3; when
        // not eligible, lateDays stays 0.
        due = eligible && today >= expectedStart;
        lateDays = due ? Math.max(0, today - expectedStart) : 0;
    }

    static PeriodCheckIn create(List<CycleEngine.Period> periods, CycleEngine.Prediction prediction,
            int today, boolean pregnant) {
        CycleEngine.Period current = null;
        for (CycleEngine.Period period : CycleEngine.sorted(periods)) {
            // Keep the latest logged start on or before today.
            if (period.start <= today) current = period;
        }
        // A period without an end date counts as current only until the next predicted start.
        boolean bleeding = current != null &&
                (current.end == null ? today < prediction.nextStart : today <= current.end);
        // cycleId is the empty string when no period starts on or before today, so callers can
        // compare it with equals without a null check.
        return new PeriodCheckIn(prediction.valid && !pregnant && !bleeding,
                prediction.nextStart, today, current == null ? "" : current.id);
    }

    String status() {
        // lateDays is 0 both on the expected day and when the check-in is not due.
        if (lateDays == 0) return "Your period is expected today";
        return lateDays + (lateDays == 1 ? " day late" : " days late");
    }

    String message() {
        String opening = lateDays == 0
                ? "Your period is expected today."
                : status() + " based on your estimate; no start is logged yet.";
        return opening + " Has your period started, lovely? \u2661";
    }
}
