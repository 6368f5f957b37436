/*
 * Handles reminder alarms and the boot broadcast off the main thread. goAsync keeps the broadcast
 * alive while a worker thread either reschedules every reminder and refreshes the widget after
 * boot, or delivers the reminder carried by the intent.
 */
package com.zalmetro.mycalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The pending result is finished in the finally block, so it is released even when
        // scheduling or delivery throws.
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                // After a restart no alarm is armed, so every reminder is scheduled again.
                if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                    Reminders.schedule(context, new Store(context));
                    CalendarWidget.refresh(context);
                } else Reminders.deliver(context, intent);
            } catch (Exception e) {
                Log.e("CyclePetal", "Unable to deliver reminder", e);
            } finally {
                result.finish();
            }
        }, "cyclepetal-reminder").start();
    }
}
