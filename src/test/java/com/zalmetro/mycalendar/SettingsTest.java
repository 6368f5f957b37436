/*
 * Opens Settings on a welcomed phone and checks that edits reach the store and the parts that read
 * it: the scheduled period alarm, the home-screen widget, the goal and the interface language. A
 * second test enters values just outside and at both ends of each prediction range, expecting a
 * toast for the outside ones and a stored value that passes Store.validate for the others.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The settings page, opened from the main bar. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void cycleLengthMovesRemindersAndWidgetGoalAndLanguageFollow() throws Exception {
        Store store = store();
        store.putPeriod(null, Dates.today() - 10, Dates.today() - 6);
        // A period reminder one day before at 9:00 gives an alarm that moves with the predicted
        // period.
        store.reminder(new JSONObject().put("type", "Period").put("daysBefore", 1).put("hour", 9));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // The widget is created before the app opens, so its count text can be compared before and
        // after the change.
        TextView count = widgets.getViewFor(widgets.createWidget(CalendarWidget.class, R.layout.widget)).findViewById(R.id.widget_count);
        MainActivity a = welcomed();
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        long before = alarms.getScheduledAlarms().get(0).getTriggerAtMs();
        String label = count.getText().toString();
        tap(a, "Settings");
        enter(a, "Cycle length", "35");
        assertEquals(35, store().settings().getInt("cycleLength"));
        // Lengthening the cycle to 35 days moves the alarm 7 days later, within an hour either
        // way.
        assertEquals(7 * 86_400_000L, alarms.getScheduledAlarms().get(0).getTriggerAtMs() - before, 3_600_000);
        assertNotEquals(label, count.getText().toString());
        tap(a, "My goal");
        inDialog("Try to conceive");
        assertEquals("Try to conceive", store().settings().getString("goal"));
        tap(a, "Language options");
        // Afrikaans relabels the toolbar and the settings rows at once.
        inDialog("Afrikaans");
        assertEquals("Instellings", a.toolbarTitle.getText().toString());
        assertTrue(shows(a, "Herinnerings") && shows(a, "Rugsteun en herstel") && !shows(a, "Reminders"));
    }

    @Test
    public void predictionLengthsStayInTheRangesValidateAccepts() throws Exception {
        MainActivity a = welcomed();
        tap(a, "Settings");
        String[] rows = {"Cycle length", "Period length", "Luteal phase"}, keys = {"cycleLength", "periodLength", "lutealLength"};
        // Bounds are inclusive: cycle length rejects 14 and 91 and stores 15 and 90.
        int[][] ranges = {{15, 90}, {1, 30}, {5, 25}};
        for (int i = 0; i < 3; i++) {
            int min = ranges[i][0], max = ranges[i][1];
            // The out-of-range values come first, so the last value entered for each row is an
            // accepted one.
            for (int value : new int[]{min - 1, max + 1, min, max}) {
                enter(a, rows[i], "" + value);
                if (value < min || value > max)
                    assertEquals("Enter a number from " + min + " to " + max + ".", ShadowToast.getTextOfLatestToast());
                else {
                    assertEquals(value, store().settings().getInt(keys[i]));
                    // An accepted value must also leave a snapshot that Store.validate accepts.
                    Store.validate(store().snapshot());
                }
            }
        }
    }
}
