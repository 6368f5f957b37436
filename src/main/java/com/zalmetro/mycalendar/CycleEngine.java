/*
 * Turns logged periods, stored as day numbers with an optional end, into cycle statistics and a
 * forecast, and holds no state between calls. averageCycle and averagePeriod work on a copy sorted
 * by sorted(), so the caller's list order does not matter. predict keeps only periods that have
 * started by today and takes up to twelve recent gaps between starts. From these it fills a
 * Prediction with a median cycle, a window for the next start and a fertile window. The remaining
 * methods test one date against a prediction or the logged periods, or test a new range for
 * overlap.
 */
package com.zalmetro.mycalendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CycleEngine {
    /**
     * One logged period, in day numbers with inclusive ends; end is null while the period is still
     * ongoing.
     */
    public static final class Period {
        public final String id;
        public final int start;
        public final Integer end;

        public Period(String id, int start, Integer end) {
            this.id = id;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Mutable result of predict: when no period has started by today, valid stays false and the
     * date fields stay 0, though the cycle statistics are still filled.
     */
    public static final class Prediction {
        public boolean valid;
        public boolean automatic;
        public boolean irregular;
        public boolean fertilityAvailable;
        public int cycleDay;
        public int cycleLength;
        public int periodLength;
        public int nextStart;
        public int earliestStart;
        public int latestStart;
        public int ovulation;
        public int fertileStart;
        public int fertileEnd;
        public int shortestCycle;
        public int longestCycle;
        public int historyCycles;
    }

    private CycleEngine() {}

    /**
     * Rounded mean of up to the 12 most recent accepted gaps between consecutive starts; for
     * example, starts 0, 28, 58, 60 give gaps 28, 30 and 2, the 2 is dropped, and the result is
     * 29. Fewer than two periods, or no accepted gap, returns fallback.
     */
    public static int averageCycle(List<Period> list, int fallback) {
        List<Period> sorted = sorted(list);
        List<Integer> lengths = new ArrayList<>();
        for (int i = 1; i < sorted.size(); i++) {
            int length = sorted.get(i).start - sorted.get(i - 1).start;
            // Gaps outside 10..180 days are treated as missing or bad data.
            if (length >= 10 && length <= 180) lengths.add(length);
        }
        if (lengths.isEmpty()) return fallback;
        int total = 0;
        int count = 0;
        // Walks from the newest gap backwards so that only the latest twelve count; count cannot
        // be zero here because lengths is non-empty.
        for (int i = lengths.size() - 1; i >= 0 && count < 12; i--, count++) total += lengths.get(i);
        return Math.round((float) total / count);
    }

    /**
     * Averages the inclusive lengths of up to six of the most recent finished periods, so start 10
     * and end 14 count as 5 days; ongoing periods and lengths outside 1..30 are skipped and do not
     * use up any of the six.
     */
    public static int averagePeriod(List<Period> list, int fallback) {
        List<Period> sorted = sorted(list);
        int total = 0;
        int count = 0;
        for (int i = sorted.size() - 1; i >= 0 && count < 6; i--) {
            Period period = sorted.get(i);
            if (period.end == null) continue;
            int length = period.end - period.start + 1;
            if (length > 0 && length <= 30) {
                total += length;
                count++;
            }
        }
        return count == 0 ? fallback : Math.round((float) total / count);
    }

    /**
     * Returns a new list ordered by start and leaves the input untouched; the sort is stable, so
     * equal starts keep their input order.
     */
    public static List<Period> sorted(List<Period> list) {
        List<Period> copy = new ArrayList<>(list);
        Collections.sort(copy, (a, b) -> Integer.compare(a.start, b.start));
        return copy;
    }

    public static Prediction predict(List<Period> periods, int today, int fallbackCycle, int fallbackPeriod,
            int lutealPhase, boolean automatic) {
        return predict(periods, today, fallbackCycle, fallbackPeriod, lutealPhase, automatic, false);
    }

    /**
     * With no started period, stops once the statistics are set; otherwise fills every date field
     * relative to the latest started period.
     */
    public static Prediction predict(List<Period> periods, int today, int fallbackCycle, int fallbackPeriod,
            int lutealPhase, boolean automatic, boolean irregular) {
        List<Period> started = new ArrayList<>();
        // Periods dated after today are dropped, so a future entry cannot become the base of the
        // forecast.
        for (Period item : sorted(periods)) if (item.start <= today) started.add(item);
        List<Integer> lengths = new ArrayList<>();
        // Each gap needs the previous entry, so i starts at 1 at least; with 20 started periods i
        // runs from 8 to 19, giving at most 12 gaps.
        int start = Math.max(1, started.size() - 12);
        boolean fallbackInHistory = false;
        for (int i = start; i < started.size(); i++) {
            int length = started.get(i).start - started.get(i - 1).start;
            // A rejected gap is left out of the statistics but still marks the history as
            // irregular.
            if (length >= 10 && length <= 180) lengths.add(length);
            else fallbackInHistory = true;
        }
        // Sorting puts the shortest gap first and the longest last, and lets the median take
        // indices (size-1)/2 and size/2: for 27, 28, 30, 31 that is 28 and 30, giving 29; for an
        // odd count both indices land on the same middle value.
        Collections.sort(lengths);

        Prediction result = new Prediction();
        result.automatic = automatic;
        result.historyCycles = lengths.size();
        result.shortestCycle = lengths.isEmpty() ? fallbackCycle : lengths.get(0);
        result.longestCycle = lengths.isEmpty() ? fallbackCycle : lengths.get(lengths.size() - 1);
        // For example, gaps of 25 and 33 differ by 8, which is more than 7, so the history counts
        // as irregular.
        result.irregular = irregular || fallbackInHistory || result.longestCycle - result.shortestCycle > 7;
        // Median of the recent cycle lengths.
        result.cycleLength = automatic && !lengths.isEmpty()
                ? Math.round((lengths.get((lengths.size() - 1) / 2) + lengths.get(lengths.size() / 2)) / 2F)
                : fallbackCycle;
        // In manual mode the caller's period length is used unchanged.
        result.periodLength = automatic ? averagePeriod(started, fallbackPeriod) : fallbackPeriod;

        Period latest = started.isEmpty() ? null : started.get(started.size() - 1);
        if (latest == null) return result;
        result.valid = true;
        // The start day itself is cycle day 1.
        result.cycleDay = today - latest.start + 1;
        result.nextStart = latest.start + result.cycleLength;
        // The margin is 7 days for manual irregular cycles, 5 days for automatic mode with fewer
        // than three gaps, and 2 days otherwise; automatic irregular cycles are widened further
        // below.
        int plus = !automatic && result.irregular ? 7 : automatic && lengths.size() < 3 ? 5 : 2;
        int minus = result.cycleLength - plus;
        int max = result.cycleLength + plus;
        // Stretches the window to the observed extremes plus 2 days: with cycle 29, shortest 25
        // and longest 33, minus becomes 23 and max becomes 35.
        if (automatic && result.irregular && !lengths.isEmpty()) {
            minus = Math.min(minus, result.shortestCycle - 2);
            max = Math.max(max, result.longestCycle + 2);
        }
        // When the caller marks cycles as irregular and there is little history, the window is at
        // least 7 days either side of the cycle length.
        if (irregular && lengths.size() < 3) {
            minus = Math.min(minus, result.cycleLength - 7);
            max = Math.max(max, result.cycleLength + 7);
        }
        // The earliest start is never less than 10 days after the latest start, matching the
        // smallest gap that is accepted.
        result.earliestStart = latest.start + Math.max(10, minus);
        result.latestStart = latest.start + max;
        // The fertility fields below are always computed; this flag only says whether they rest on
        // at least three regular gaps.
        result.fertilityAvailable = !result.irregular && lengths.size() >= 3;
        // Example: next start 128 with a luteal phase of 14 gives ovulation on 114 and a fertile
        // window from 109 to 115.
        result.ovulation = result.nextStart - lutealPhase;
        result.fertileStart = result.ovulation - 5;
        result.fertileEnd = result.ovulation + 1;
        return result;
    }

    /**
     * Repeats the predicted period every cycleLength days from nextStart; with nextStart 100,
     * cycle 28 and period 5, day 130 gives 2 and is a period day, while day 133 gives 5 and is
     * not; days before nextStart are never predicted.
     */
    public static boolean isPredictedPeriod(Prediction prediction, int date) {
        if (!prediction.valid || prediction.cycleLength <= 0 || date < prediction.nextStart) return false;
        return Dates.floorMod(date - prediction.nextStart, prediction.cycleLength) < prediction.periodLength;
    }

    /**
     * Inclusive test over all periods in any order; an ongoing period is assumed to last
     * fallbackLength days.
     */
    public static boolean isPeriod(List<Period> periods, int date, int fallbackLength) {
        for (Period period : periods) {
            int end = period.end == null ? period.start + fallbackLength - 1 : period.end;
            if (date >= period.start && date <= end) return true;
        }
        return false;
    }

    /**
     * Inclusive range intersection in which an ongoing period covers only its start day; ignoredId
     * lets an edited period skip itself, and a null ignoredId skips nothing.
     */
    public static boolean overlaps(List<Period> periods, int start, int end, String ignoredId) {
        for (Period period : periods) {
            if (period.id.equals(ignoredId)) continue;
            int otherEnd = period.end == null ? period.start : period.end;
            if (start <= otherEnd && end >= period.start) return true;
        }
        return false;
    }
}
