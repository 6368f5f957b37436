/*
 * Drives the reminders page with Phone's helpers, then checks the saved profile and the Reminders
 * preferences rather than the screen alone. A reminder counts as scheduled when its profile id, a
 * slash and its own id sit in the "ids" string set, which is what armed reads. The second test
 * calls Reminders.next directly with a fixed "now" of noon today, so each expected firing can be
 * worked out by hand.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.TimePickerDialog;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The reminders page, and the rule that times personal reminders. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private static boolean armed(JSONObject reminder) throws Exception {
        // The key joins profile id and reminder id, so one reminder id in two profiles gives two
        // keys.
        return Reminders.prefs(app()).getStringSet("ids", null).contains(store().profile().getString("id") + "/" + reminder.getString("id"));
    }

    private static JSONObject reminder(int index) throws Exception {
        return store().profile().getJSONArray("reminders").getJSONObject(index);
    }

    @Test
    public void addSwitchAndDeleteRemindersFromThePage() throws Exception {
        // A past period gives the period reminders a cycle to count back from.
        store().putPeriod(null, Dates.today() - 10, Dates.today() - 6);
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = welcomed();
        tap(a, "Settings");
        tap(a, "Reminders");
        // The period reminder is saved first, at index 0, so the personal one added below is at
        // index 1.
        tap(a, "1 week before");
        assertEquals(7, reminder(0).getInt("daysBefore"));
        assertTrue(armed(reminder(0)));
        tap(a, "Test reminder in 1 minute");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Test scheduled for"));
        tap(a, "Add reminder");
        inDialog("Personal");
        View form = dialog().getWindow().getDecorView();
        type(form, "Title", "Pill");
        type(form, "Every N days", "2");
        type(form, "Active days (optional)", "21");
        type(form, "Pause days (optional)", "7");
        inDialog("Choose time");
        ((TimePickerDialog) dialog()).updateTime(23, 59);
        inDialog("OK");
        JSONObject pill = reminder(1);
        // The summary line reads hour:minute, then the interval, then active and pause days.
        assertTrue(shows(a, "23:59 \u00b7 every 2 days \u00b7 21 on, 7 off"));
        // With no start chosen, a new personal reminder starts today.
        assertEquals(Dates.today(), pill.getInt("startDay"));
        assertTrue(armed(pill));
        tap(a, "Pill");
        // Tapping the title switches the reminder off and takes its key out of the armed set.
        assertFalse(reminder(1).getBoolean("enabled"));
        assertFalse(armed(pill));
        tap(a, "Delete Pill");
        inDialog("Delete");
        // Deletion keeps the entry, flagged _deleted, so index 1 still holds it.
        assertTrue(reminder(1).getBoolean("_deleted"));
        assertFalse(shows(a, "Pill"));
    }

    /**
     * Asserts that the next firing after now is the given day at hour:00.
     */
    private static void fires(JSONObject r, int day, int hour, long now) {
        assertEquals(Reminders.at(day, hour, 0), Reminders.next(r, null, false, now));
    }

    @Test
    public void personalRemindersFollowIntervalStartAndActivePauseDays() throws Exception {
        int today = Dates.today();
        long noon = Reminders.at(today, 12, 0);
        JSONObject r = new JSONObject().put("type", "Personal").put("hour", 9).put("startDay", today).put("intervalDays", 3);
        // At noon the 9:00 firing has passed, so with a 3-day interval the next is today + 3.
        fires(r, today + 3, 9, noon);
        fires(r.put("hour", 13), today, 13, noon);
        fires(r.put("startDay", today + 5), today + 5, 13, noon);
        // Start 21 days ago with 21 active days: days 0 to 20 are today-21 to today-1, today
        // begins the 7 pause days, and day 28, today + 7, is the next active day.
        fires(r.put("startDay", today - 21).put("intervalDays", 1).put("activeDays", 21).put("pauseDays", 7), today + 7, 13, noon);
        // With no pause days nothing pauses, so today's 13:00 firing still comes.
        fires(r.put("pauseDays", 0), today, 13, noon);
        // Now is 13:00; today is day 20, active and on the 2-day interval, but a firing at exactly
        // now counts as passed; days 21 to 27 pause, so day 28, today + 8, fires.
        fires(r.put("startDay", today - 20).put("intervalDays", 2).put("pauseDays", 7), today + 8, 13, noon + 3_600_000);
    }
}
