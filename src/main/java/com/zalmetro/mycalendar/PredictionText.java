/*
 * Builds the text shown for a CycleEngine prediction: date windows, the expected period span, an
 * explanation of what the estimate is based on, and the home-screen headline.
 */
package com.zalmetro.mycalendar;

final class PredictionText {
    private PredictionText() {}

    static String window(CycleEngine.Prediction prediction) {
        return Dates.format(prediction.earliestStart, "d MMM") + " – "
                + Dates.format(prediction.latestStart, "d MMM yyyy");
    }

    static String range(int startDay, int endDay) {
        return Dates.format(startDay, "d MMM") + " – " + Dates.format(endDay, "d MMM yyyy");
    }

    static String period(CycleEngine.Prediction prediction) {
        // The end day is inclusive: a start on day 100 with a 5-day length ends on day 104.
        int endDay = prediction.nextStart + prediction.periodLength - 1;
        return range(prediction.nextStart, endDay);
    }

    static String basis(CycleEngine.Prediction prediction) {
        if (!prediction.valid) return "Add a period start to see an estimate. Each new record helps build your pattern.";
        String source;
        if (!prediction.automatic) {
            source = "Estimate from your fixed cycle length";
        } else if (prediction.historyCycles == 0) {
            source = "Starting estimate from your chosen cycle length";
        } else {
            source = "Based on " + prediction.historyCycles + " recorded cycle"
                    + (prediction.historyCycles == 1 ? "" : "s") + " · observed "
                    + prediction.shortestCycle + "–" + prediction.longestCycle + " days";
        }
        // The note about irregular cycles takes precedence; otherwise fewer than three recorded
        // cycles adds a note asking for more data.
        String quality = prediction.irregular
                ? "Your cycles vary, so the window is wider. "
                : prediction.historyCycles < 3 ? "A few more cycles will help reveal your pattern. " : "";
        return source + ". " + quality
                + "Dates can fall outside this window. Calendar estimates are not contraception.";
    }

    static String home(CycleEngine.Prediction prediction, int today) {
        if (!prediction.valid) return "Let's get to know\nyour cycle";
        int expectedEnd = prediction.nextStart + prediction.periodLength - 1;
        // Once today is past the inclusive expected end, the headline asks for a new log instead
        // of showing a date range that has already passed.
        if (today > expectedEnd) {
            return "Past your period prediction\nLog your next period when it starts";
        }
        return "Next period prediction\n" + period(prediction);
    }
}
