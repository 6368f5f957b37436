/*
 * Tests the reminder path on Robolectric shadows. Reminders.schedule arms alarms keyed by profile
 * id and reminder id, and firing one goes through Reminders.deliver to a notification on the
 * calendar-reminders channel whose actions start MainActivity. Reminders.next is checked on its
 * own for the time each reminder type fires, and deliver for refusing alarms that no longer match
 * or were already shown. A boot broadcast re-arms the check-in alarm so that its answers reach the
 * profile it belongs to.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** Alarms reach ReminderReceiver, which posts notifications whose actions open the app; a restart re-arms them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    final int today = Dates.today();
    /**
     * Reads posted notifications; cancelAll through the real manager empties it, so size() counts
     * only new posts.
     */
    final ShadowNotificationManager posted = shadowOf(app().getSystemService(NotificationManager.class));

    /**
     * Grants POST_NOTIFICATIONS before each test so the app is allowed to post.
     */
    @Before
    public void allowNotifications() { shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); }

    List<ScheduledAlarm> alarms() { return shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms(); }

    /**
     * Returns the scheduled alarm whose PendingIntent's saved key extra ends with keyEnd, such as
     * /two for reminder two, or null if none matches.
     */
    ScheduledAlarm alarm(String keyEnd) {
        for (ScheduledAlarm a : alarms()) if (shadowOf(a.operation).getSavedIntent().getStringExtra("key").endsWith(keyEnd)) return a;
        return null;
    }

    /**
     * Polls up to 100 times, 50 ms apart, idling the main looper on each pass so work from
     * background threads can post back; it fails after about five seconds.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { Thread.sleep(50); idle(); }
        assertTrue(done.getAsBoolean());
    }

    /** Taps a notification action and returns the intent it starts. */
    static Intent tapAction(Notification n, String title) throws Exception {
        // Sends every action with this title, then returns the next activity start the shadow
        // recorded, or null if none.
        for (Notification.Action action : n.actions) if (action.title.toString().equals(title)) action.actionIntent.send();
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void reminderAlarmPostsOnTheChannelAndLogTodayOpensTheDay() throws Exception {
        Store s = store();
        s.putPeriod(null, today - 10, today - 6);
        s.reminder(new JSONObject().put("id", "two").put("type", "Period").put("daysBefore", 2).put("hour", 8).put("minute", 30));
        s.setting("welcomed", true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ActivityController<MainActivity> c = launch();
        // The start at today - 10 plus 28 days gives today + 18; two days before that is today +
        // 16 at 8:30.
        assertEquals(Reminders.at(today + 16, 8, 30), alarm("/two").getTriggerAtMs());
        // Exact alarms are allowed above, so this alarm must be armed with an exact window.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm("/two").getWindowLengthMs());
        // As if "Test reminder in 1 minute" was tapped a minute ago.
        Reminders.prefs(app()).edit().putLong("testAt", System.currentTimeMillis() + 1400).commit();
        // Rescheduling now picks up testAt and arms the alarm keyed test.
        Reminders.schedule(app(), s);
        shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(alarm("test"));
        await(() -> posted.size() == 1);
        Notification n = posted.getAllNotifications().get(0);
        assertEquals("calendar-reminders", n.getChannelId());
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Your test reminder arrived."));
        // The Log today action, delivered to the running activity, opens today's day under its
        // formatted date, and the notification must be gone afterwards.
        c.newIntent(tapAction(n, "Log today"));
        idle();
        assertEquals(Dates.format(today, "EEE, d MMM yyyy"), c.get().toolbarTitle.getText().toString());
        assertEquals(0, posted.size());
    }

    @Test
    public void restartArmsTheCheckInWhoseAnswersReachItsProfile() throws Exception {
        Store s = store();
        String sam = s.profile().getString("id");
        s.setting("welcomed", true);
        // Check-in hour 0 means the check-in alarm is armed for midnight.
        s.setting("checkInHour", 0);
        // A start 30 days back with a 28-day cycle makes the period two days late today, as the
        // notification text says.
        s.putPeriod(null, today - 30, today - 26);
        // Adding Alex makes it current, so the check-in must still lead back to sam's profile.
        s.addProfile("Alex");
        s.setting("welcomed", true);
        // The boot broadcast re-arms alarms; scheduledAt in the reminder prefs turns positive once
        // that has run.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> Reminders.prefs(app()).getLong("scheduledAt", 0) > 0);
        ScheduledAlarm checkIn = alarm("/period-checkin");
        // Sleeps until a second before the trigger time, or not at all if that time has passed.
        Thread.sleep(Math.max(0, checkIn.getTriggerAtMs() - System.currentTimeMillis() - 1000));
        shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(checkIn);
        await(() -> posted.size() == 1);
        Notification n = posted.getAllNotifications().get(0);
        assertEquals("2 days late based on your estimate; no start is logged yet. Has your period started, lovely? \u2661",
                n.extras.getString(Notification.EXTRA_TEXT));
        app().getSystemService(NotificationManager.class).cancelAll();
        // Delivering the same saved intent again must not post a second notification.
        Reminders.deliver(app(), shadowOf(checkIn.operation).getSavedIntent());
        assertEquals("a repeated alarm shows once", 0, posted.size());

        // Launching with the Yes action's intent switches back to sam's profile and asks for the
        // start date.
        ActivityController<MainActivity> c = launch(tapAction(n, "Yes, it started \u2661"));
        assertEquals(sam, c.get().store.profile().getString("id"));
        assertEquals("When did your period start? \u2661", shadowOf(dialog()).getTitle().toString());
        // Not yet stores the answer on today's day of that profile.
        c.newIntent(tapAction(n, "Not yet"));
        idle();
        assertEquals("notYet", store().day(today).getJSONObject("periodCheckIn").getString("answer"));
    }

    @Test
    public void nextFindsCycleRemindersOnTheEstimateAndPersonalOnesOnTheirWeekdays() throws Exception {
        // Each next() call here is measured from noon today.
        long noon = Reminders.at(today, 12, 0);
        CycleEngine.Prediction p = new CycleEngine.Prediction();
        p.valid = true;
        p.nextStart = today + 10;
        p.ovulation = today + 5;
        JSONObject period = new JSONObject().put("type", "Period").put("daysBefore", 2).put("hour", 8).put("minute", 15);
        // Two days before nextStart (today + 10) at 8:15 gives today + 8.
        assertEquals(Reminders.at(today + 8, 8, 15), Reminders.next(period, p, false, noon));
        assertEquals("none in pregnancy", -1, Reminders.next(period, p, true, noon));
        // 127 has all seven weekday bits set; clearing the bit of today + 8 leaves out exactly
        // that day.
        period.put("weekdays", 127 & ~weekday(today + 8));
        assertEquals("not on a day left out", -1, Reminders.next(period, p, false, noon));
        JSONObject ovulation = new JSONObject().put("type", "Ovulation").put("daysBefore", 1).put("hour", 7);
        // fertilityAvailable is still false on this prediction, so the ovulation reminder gets no
        // time.
        assertEquals("irregular cycles give no ovulation", -1, Reminders.next(ovulation, p, false, noon));
        p.fertilityAvailable = true;
        // One day before ovulation (today + 5) at 7:00; minute is absent and counts as 0.
        assertEquals(Reminders.at(today + 4, 7, 0), Reminders.next(ovulation, p, false, noon));

        // Intervals and active/pause days of personal reminders: RemindersTest.
        JSONObject personal = new JSONObject().put("type", "Personal").put("hour", 13).put("startDay", today).put("weekdays", weekday(today + 3));
        // Starting today with only the weekday of today + 3 chosen, the next fire is today + 3 at
        // 13:00.
        assertEquals("only on chosen weekdays", Reminders.at(today + 3, 13, 0), Reminders.next(personal, p, false, noon));
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Sunday maps to bit 0 and
     * Saturday to bit 6.
     */
    static int weekday(int day) { return 1 << (Dates.calendar(day).get(Calendar.DAY_OF_WEEK) - 1); }

    @Test
    public void deliverShowsOnlyTheAlarmItWasArmedForWithinADay() throws Exception {
        Store s = store();
        JSONObject vitamins = new JSONObject().put("id", "v").put("type", "Personal").put("title", "Vitamins").put("startDay", today - 3).put("hour", 1);
        s.reminder(vitamins);
        String key = s.profile().getString("id") + "/v";
        // An alarm due at midnight today no longer matches the reminder's 01:00, so nothing posts.
        Reminders.deliver(app(), fired(key, Reminders.at(today, 0, 0)));
        assertEquals("moved to 01:00 since it was armed", 0, posted.size());
        // With the hour moved to 0, midnight today becomes its due time.
        s.reminder(vitamins.put("hour", 0));
        Reminders.deliver(app(), fired(key, Reminders.at(today + 1, 0, 0)));
        assertEquals("not before its time", 0, posted.size());
        Reminders.deliver(app(), fired(key, Reminders.at(today - 2, 0, 0)));
        assertEquals("not more than a day late", 0, posted.size());
        // Only the alarm due today at the reminder's own time, neither early nor a day or more
        // late, posts its title.
        Reminders.deliver(app(), fired(key, Reminders.at(today, 0, 0)));
        assertEquals("Vitamins", posted.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        app().getSystemService(NotificationManager.class).cancelAll();
        Reminders.deliver(app(), fired(key, Reminders.at(today, 0, 0)));
        assertEquals("a repeated broadcast shows once", 0, posted.size());
        // A test key posts only when a test was asked for, and this test never sets testAt.
        Reminders.deliver(app(), fired("test", Reminders.at(today, 0, 0)));
        assertEquals("no test was asked for", 0, posted.size());
    }

    /**
     * Builds the broadcast an armed alarm carries: the reminder key and the time it was due.
     */
    static Intent fired(String key, long at) {
        return new Intent(app(), ReminderReceiver.class).putExtra("key", key).putExtra("fireAt", at);
    }
}
