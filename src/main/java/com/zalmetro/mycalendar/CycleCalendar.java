/*
 * Maps a day number to its place in the logged and predicted cycles. day walks the periods, sorted
 * by start, to find the last period starting on or before the date and the one after it. It then
 * fills a Day with the cycle bounds, any period days, a projected cycle past the last log, and the
 * ovulation and fertile window counted back from the next period start by the luteal length.
 * Day.visibleKind picks one highlight by priority against a bit mask, and label and color turn
 * that kind into text and a color.
 */
package com.zalmetro.mycalendar;

import android.graphics.Color;

import java.util.List;

final class CycleCalendar {
    /**
     * The five flags take separate bits, so ALL = 31 sets every one of them.
     */
    static final int LOGGED = 1, PREDICTED = 1 << 1,
            FERTILE = 1 << 2, OVULATION = 1 << 3, NOTES = 16, ALL = 31;
    static final int LOGGED_COLOR = 0xFFFFA8CA,
            PREDICTED_COLOR = 0xFFFFE2AF, FERTILE_COLOR = 0xFFE6DDFC,
            OVULATION_COLOR = 0xFFB39AE8;

    final List<CycleEngine.Period> periods;
    final CycleEngine.Prediction p;
    final int luteal;

    CycleCalendar(List<CycleEngine.Period> periods, CycleEngine.Prediction p,
            int luteal) {
        this.periods = CycleEngine.sorted(periods);
        this.p = p;
        this.luteal = luteal;
    }

    /**
     * Dates are whole day numbers, so ranges are built with plus and minus 1.
     */
    Day day(int date) {
        Day day = new Day();
        day.date = date;
        int idx = -1;
        CycleEngine.Period next = null;
        for (int i = 0; i < periods.size(); i++) {
            CycleEngine.Period value = periods.get(i);
            if (date >= value.start) {
                idx = i;
            } else {
                next = value;
                break;
            }
        }
        // A date before the first logged period gets a Day with hasCycle false and no other fields
        // set.
        if (idx < 0) return day;

        CycleEngine.Period current = periods.get(idx);
        day.hasCycle = true;
        day.cycleStart = current.start;
        day.cycleNumber = idx + 1;
        // The last logged cycle has no following start, so it uses the predicted length. A start
        // of 100 with length 28 ends on day 127.
        day.cycleEnd = (next == null ? current.start + p.cycleLength
                : next.start) - 1;

        // An open period is assumed to last the predicted length, and at least one day.
        int periodEnd = current.end == null
                ? current.start + Math.max(1, p.periodLength) - 1
                : current.end;
        if (date <= periodEnd && (next == null || date < next.start)) {
            day.logged = current;
            day.periodStart = current.start;
            day.periodEnd = periodEnd;
            day.periodDay = date - current.start + 1;
        }
        // After the last log, the date is placed in a repeating predicted cycle. With nextStart
        // 128 and length 28, date 160 gives ahead 1, a cycle of 156 to 183, and predictionNumber
        // 2.
        if (next == null && p.valid && date >= p.nextStart
                && p.cycleLength > 0) {
            int ahead = (date - p.nextStart) / p.cycleLength;
            day.projectedCycle = true;
            day.predictionNumber = ahead + 1;
            day.cycleStart = p.nextStart + ahead * p.cycleLength;
            day.cycleEnd = day.cycleStart + p.cycleLength - 1;
            day.cycleNumber = periods.size() + ahead + 1;
            if (day.logged == null
                    && CycleEngine.isPredictedPeriod(p, date)) {
                day.predictedPeriod = true;
                day.periodStart = day.cycleStart;
                day.periodEnd = day.cycleStart + p.periodLength - 1;
                day.periodDay = date - day.periodStart + 1;
            }
        }
        day.cycleDay = date - day.cycleStart + 1;
        day.nextPeriodStart = next == null ? day.cycleEnd + 1 : next.start;
        // Ovulation falls luteal days before the next start, such as 156 - 14 = 142. The fertile
        // window then runs from day 137 to day 143.
        day.ovulation = day.nextPeriodStart - luteal;
        day.fertile = date >= day.ovulation - 5
                && date <= day.ovulation + 1;
        day.ovulationDay = date == day.ovulation;
        return day;
    }

    static String label(int kind) {
        if (kind == LOGGED) return "Logged period";
        if (kind == PREDICTED) return "Period prediction";
        if (kind == OVULATION) return "Ovulation estimate";
        if (kind == FERTILE) return "Fertile window estimate";
        return "Cycle information";
    }

    static int color(int kind) {
        if (kind == LOGGED) return LOGGED_COLOR;
        if (kind == PREDICTED) return PREDICTED_COLOR;
        if (kind == OVULATION) return OVULATION_COLOR;
        if (kind == FERTILE) return FERTILE_COLOR;
        return Color.WHITE;
    }

    static final class Day {
        int date, cycleDay, cycleNumber, cycleStart, cycleEnd,
                ovulation, periodStart, periodEnd, periodDay,
                predictionNumber, nextPeriodStart;
        boolean hasCycle, predictedPeriod, projectedCycle,
                fertile, ovulationDay;
        CycleEngine.Period logged;

        /**
         * Priority runs logged, then predicted, then ovulation, then fertile. A logged day whose
         * bit is masked shows nothing instead of a prediction.
         */
        int visibleKind(int visibleMask, boolean hidePredictions) {
            if (logged != null) {
                return (visibleMask & LOGGED) == 0 ? 0 : LOGGED;
            }
            if (hidePredictions) return 0;
            if (predictedPeriod && (visibleMask & PREDICTED) != 0) {
                return PREDICTED;
            }
            if (ovulationDay && (visibleMask & OVULATION) != 0) {
                return OVULATION;
            }
            if (fertile && (visibleMask & FERTILE) != 0) return FERTILE;
            return 0;
        }
    }
}
