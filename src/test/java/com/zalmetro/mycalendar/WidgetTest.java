/*
 * Checks the home-screen widget through Robolectric's shadow AppWidgetManager. The test places one
 * CalendarWidget, reads its TextViews by resource id and follows a tap to the activity it starts.
 * After each change to the store, CalendarWidget.refresh is called so that the placed widget is
 * redrawn before its text is read.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget shows the next period, the check-in or the pregnancy countdown, and opens the app. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void placedWidgetShowsTheCycleAndOpensTheApp() throws Exception {
        int today = Dates.today();
        Store s = store();
        s.putPeriod("p", today - 10, today - 6);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int id = widgets.createWidget(CalendarWidget.class, R.layout.widget);
        assertEquals(Dates.format(today, "EEE, d MMM"), text(widgets, id, R.id.widget_date));
        // A period from today − 10 to today − 6 gives a next window of today + 18 to today + 22,
        // five days long like the stored period.
        assertEquals(Dates.format(today + 18, "d MMM") + " – " + Dates.format(today + 22, "d MMM"), text(widgets, id, R.id.widget_count));
        widgets.getViewFor(id).findViewById(R.id.widget_count).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // Reusing the id "p" moves the one stored period instead of adding one. Starting it 28
        // days ago makes the next start fall on today, and 31 days ago makes it three days
        // overdue.
        s.putPeriod("p", today - 28, today - 24);
        CalendarWidget.refresh(app());
        assertEquals("Expected today", text(widgets, id, R.id.widget_count));
        s.putPeriod("p", today - 31, today - 27);
        CalendarWidget.refresh(app());
        assertEquals("3 days late · estimate", text(widgets, id, R.id.widget_count));
        s.setting("pregnancy", true);
        // With pregnancy on, the widget counts down to the due date, 100 days ahead, instead of
        // showing the cycle.
        s.setting("dueDate", today + 100);
        CalendarWidget.refresh(app());
        assertEquals("100 days to due date", text(widgets, id, R.id.widget_count));
    }

    /**
     * Reads the text of the view with the given resource id in the widget's inflated layout.
     */
    static String text(ShadowAppWidgetManager widgets, int id, int view) {
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }
}
