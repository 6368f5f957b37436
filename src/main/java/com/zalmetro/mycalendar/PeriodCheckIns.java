/*
 * Static helpers that connect PeriodCheckIn to the stored data and to MainActivity's screens.
 * state rebuilds today's check-in from the store, and answered tests whether a saved "not yet"
 * reply still matches it. respond sends a reply to notYet or started, and each of these checks due
 * again before acting. started offers today or a picked day, and saveStart checks the fresh state
 * again before it stores the new start and refreshes reminders, the widget and the screen.
 * settings and help build the toggle, the time row and the guidance dialog.
 */
package com.zalmetro.mycalendar;

import java.util.Calendar;

import org.json.JSONObject;

final class PeriodCheckIns {
    private PeriodCheckIns() {
    }

    /**
     * A missing pregnancy setting counts as false through optBoolean.
     */
    static PeriodCheckIn state(Store store, int day) throws Exception {
        return PeriodCheckIn.create(store.periods(), store.prediction(day), day,
                store.settings().optBoolean("pregnancy"));
    }

    /**
     * The reply is stored under the day's key and counts only if its expectedStart and cycleId
     * equal the check-in's. A new prediction or a newly logged period therefore makes an older
     * "notYet" stale. The MIN_VALUE default stops a reply without expectedStart from matching.
     */
    static boolean answered(JSONObject data, PeriodCheckIn checkIn, int day) {
        JSONObject days = data.optJSONObject("days");
        JSONObject log = days == null ? null : days.optJSONObject(Dates.key(day));
        JSONObject answer = log == null ? null : log.optJSONObject("periodCheckIn");
        return answer != null && answer.optInt("expectedStart", Integer.MIN_VALUE)
                == checkIn.expectedStart &&
                checkIn.cycleId.equals(answer.optString("cycleId")) &&
                "notYet".equals(answer.optString("answer"));
    }

    static void notYet(MainActivity activity) throws Exception {
        PeriodCheckIn state = state(activity.store, Dates.today());
        // Returns without effect once the check-in is no longer due, for example after a start has
        // been logged.
        if (!state.due) return;
        // expectedStart and cycleId are stored with the answer so that answered can later tell
        // whether it still applies.
        activity.store.field(Dates.today(), "periodCheckIn", new JSONObject()
                .put("expectedStart", state.expectedStart).put("cycleId", state.cycleId)
                .put("answer", "notYet"));
        // Reminders, the widget and the screen are refreshed only after the answer has been
        // written.
        Reminders.schedule(activity, activity.store);
        CalendarWidget.refresh(activity);
        activity.render();
        android.widget.Toast.makeText(activity,
                "Noted, lovely \u2661 Log your start whenever you're ready.",
                android.widget.Toast.LENGTH_LONG).show();
    }

    static void started(MainActivity activity) throws Exception {
        PeriodCheckIn state = state(activity.store, Dates.today());
        if (!state.due) return;
        // The profile id is captured when the dialog opens, so saveStart can refuse a save made
        // after the profile changed.
        String profile = activity.store.profile().getString("id");
        new CalendarDialog(activity)
                .setTitle("When did your period start? \u2661")
                .setMessage("Choose the first day of your period bleeding. Spotting can be logged separately. Your next estimates will follow the date you save.")
                .setPositiveButton("Started today",
                        (d, w) -> activity.safe(() -> saveStart(activity, profile, state, Dates.today())))
                .setNeutralButton("Choose another day",
                        (d, w) -> activity.safe(() -> chooseStart(activity, profile, state)))
                .setNegativeButton("Cancel", null).show();
    }

    private static void chooseStart(MainActivity activity, String profile,
            PeriodCheckIn state) throws Exception {
        // The picker opens on today's date.
        Calendar calendar = Dates.calendar(Dates.today());
        android.app.DatePickerDialog picker = new android.app.DatePickerDialog(activity,
                (view, year, month, dayOfMonth) -> activity.safe(() -> {
                    int start = Dates.of(year, month, dayOfMonth);
                    new CalendarDialog(activity)
                            .setTitle("Save your period start? \u2661")
                            .setMessage(Dates.format(start, "EEEE, d MMM yyyy") +
                                    "\n\nWe'll refresh your dates from this day. You can add an end date from Today.")
                            .setPositiveButton("Save start",
                                    (d, w) -> activity.safe(() -> saveStart(activity, profile,
                                            state, start)))
                            .setNegativeButton("Cancel", null).show();
                }), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // Setting the maximum to now stops a future day from being picked.
        picker.getDatePicker().setMaxDate(System.currentTimeMillis());
        // The earliest selectable day is the one after the current period's end, or after its
        // start when there is no end; a period starting on day 100 with no end gives day 101.
        // Reminders.at turns that day at 0:00 into the milliseconds setMinDate takes.
        for (CycleEngine.Period period : activity.store.periods()) {
            if (period.id.equals(state.cycleId)) {
                picker.getDatePicker().setMinDate(Reminders.at(
                        (period.end == null ? period.start : period.end) + 1, 0, 0));
            }
        }
        picker.show();
    }

    static void saveStart(MainActivity activity, String profile, PeriodCheckIn expected,
            int start) throws Exception {
        PeriodCheckIn current = state(activity.store, Dates.today());
        // The dialogs can stay open while data changes, so the profile, due flag, expected start
        // and cycle are compared again, and any difference throws.
        if (!activity.store.profile().getString("id").equals(profile) || !current.due ||
                current.expectedStart != expected.expectedStart ||
                !current.cycleId.equals(expected.cycleId)) {
            throw new IllegalStateException(
                    "Your cycle has changed. Please open today's check-in again.");
        }
        // Repeats the picker's lower bound because "Started today" skips the picker. With a
        // current period from 100 to 104, a start of 104 is rejected and 105 is accepted.
        for (CycleEngine.Period period : activity.store.periods()) {
            if (period.id.equals(current.cycleId) &&
                    start <= (period.end == null ? period.start : period.end)) {
                throw new IllegalArgumentException(
                        "Choose a start after your previous period ended.");
            }
        }
        // Stores the chosen start with no end date, then refreshes reminders, the widget and the
        // screen.
        activity.store.putPeriod(null, start, null);
        Reminders.schedule(activity, activity.store);
        CalendarWidget.refresh(activity);
        activity.render();
        android.widget.Toast.makeText(activity, "Start saved \u2661 Your dates are refreshed.",
                android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * Takes the expectedStart and cycleId that the answer was given for, and shows a toast instead
     * of acting when today's state no longer matches them. Answers other than "started" and
     * "notYet" are ignored.
     */
    static void respond(MainActivity activity, int expectedStart, String cycleId,
            String answer) throws Exception {
        PeriodCheckIn current = state(activity.store, Dates.today());
        if (!current.due || expectedStart != current.expectedStart ||
                !current.cycleId.equals(cycleId)) {
            android.widget.Toast.makeText(activity,
                    "Your cycle has changed. Today's dates are up to date.",
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        if ("started".equals(answer)) started(activity);
        else if ("notYet".equals(answer)) notYet(activity);
    }

    static void settings(MainActivity activity, android.widget.LinearLayout column) throws Exception {
        activity.title(column, "A little period check-in \u2661");
        // Check-ins default to on when the setting is missing.
        activity.toggle(column, "Period check-in notifications",
                "On your expected day, then once a day until you log a start",
                activity.store.settings().optBoolean("periodCheckIns", true), checked ->
                        activity.safe(() -> {
                            activity.store.setting("periodCheckIns", checked);
                            Reminders.schedule(activity, activity.store);
                            activity.render();
                            // Turning check-ins on while notifications are disabled goes on to
                            // ReminderChoices.enable.
                            if (checked && !Reminders.notificationsEnabled(activity)) {
                                ReminderChoices.enable(activity);
                            }
                        }));
        // The check-in time defaults to 09:00.
        int hour = activity.store.settings().optInt("checkInHour", 9);
        int minute = activity.store.settings().optInt("checkInMinute", 0);
        // Pads both parts to two digits, so 9 and 5 show as "09:05".
        activity.row(column, "Check-in time", String.format(java.util.Locale.getDefault(),
                "%02d:%02d", hour, minute), R.drawable.ic_bell, () ->
                new android.app.TimePickerDialog(activity, (view, h, m) -> activity.safe(() -> {
                    activity.store.setting("checkInHour", h);
                    activity.store.setting("checkInMinute", m);
                    Reminders.schedule(activity, activity.store);
                    activity.render();
                }), hour, minute, true).show());
        activity.caption(column, "No answer? From the next day, Today counts days late based on your estimate. Nothing is recorded as a period until you save its actual start. Check-ins pause during pregnancy tracking or a current period. A missing old end date won't hide your next check-in.");
    }

    /**
     * Builds a column of guidance captions and two rows that open web pages, then shows it in a
     * dialog.
     */
    static void help(MainActivity activity) {
        android.widget.LinearLayout column = Ui.column(activity);
        Ui.pad(column, 24, 8, 24, 16);
        activity.caption(column, "Late means days after your predicted start, with no new period logged. An unanswered check-in cannot tell us whether your period really started. Your possible-start window can be wider, especially with varied cycles.");
        activity.caption(column, "Cycles can vary. Stress, contraception, breastfeeding and many other things can delay a period. A late estimate does not confirm pregnancy.");
        activity.caption(column, "If pregnancy is possible, most home tests can be used from the first day of a missed period. If your next period date is uncertain, test at least 21 days after unprotected sex. Follow the test instructions; if negative and your period still hasn't arrived, repeat after a few days.");
        activity.caption(column, "Speak to a healthcare professional if you miss three periods in a row, your periods become irregular, you have other symptoms, or you are worried.");
        activity.row(column, "Late or missed periods", "NHS guidance", R.drawable.ic_care,
                () -> activity.startActivity(new android.content.Intent(
                        android.content.Intent.ACTION_VIEW, android.net.Uri.parse(
                                "https://www.nhs.uk/symptoms/missed-or-late-periods/"))));
        activity.row(column, "Pregnancy test timing", "NHS guidance", R.drawable.ic_care,
                () -> activity.startActivity(new android.content.Intent(
                        android.content.Intent.ACTION_VIEW, android.net.Uri.parse(
                                "https://www.nhs.uk/pregnancy/trying-for-a-baby/doing-a-pregnancy-test/"))));
        // The ScrollView lets the long captions scroll inside the dialog.
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.addView(column);
        new CalendarDialog(activity).setTitle("Your cycle, at its own pace \u2661")
                .setView(scroll).setPositiveButton("Got it", null).show();
    }
}
