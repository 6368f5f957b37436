/*
 * Fills every placed home-screen widget with one summary line and today's date, both computed from
 * the stored cycle data. Tapping the summary opens MainActivity.
 */
package com.zalmetro.mycalendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public final class CalendarWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        refresh(context);
    }

    public static void refresh(Context context) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, CalendarWidget.class);
            int[] ids = manager.getAppWidgetIds(widget);
            // With no widgets placed, it returns before opening the store.
            if (ids.length == 0)
                return;
            Store store = new Store(context);
            int today = Dates.today();
            CycleEngine.Prediction prediction = store.prediction(today);
            PeriodCheckIn checkIn = PeriodCheckIns.state(store, today);
            // The first match wins: a due period check-in, then a valid prediction shown as an
            // inclusive date range, otherwise a prompt to log. For example, a periodLength of 5
            // covers nextStart through nextStart + 4. Pregnancy mode then overrides the chosen
            // label.
            String label = checkIn.due
                    ? (checkIn.lateDays == 0 ? "Expected today" : checkIn.status() + " · estimate")
                    : prediction.valid
                    ? Dates.format(prediction.nextStart, "d MMM") + " – " + Dates.format(prediction.nextStart + prediction.periodLength - 1, "d MMM")
                    : "Log your period";
            if (store.settings().optBoolean("pregnancy"))
                label = Math.max(0, store.settings().optInt("dueDate", today) - today) + " days to due date";
            for (int id : ids) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
                views.setTextViewText(R.id.widget_count, label);
                views.setTextViewText(R.id.widget_date, Dates.format(today, "EEE, d MMM"));
                // Using the widget id as the request code keeps a distinct pending intent for each
                // widget.
                PendingIntent open = PendingIntent.getActivity(context, id, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.widget_count, open);
                manager.updateAppWidget(id, views);
            }
        } catch (Exception ignored) {
        }
    }
}
