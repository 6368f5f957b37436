/*
 * Lets the user choose how many days before a predicted period to be reminded and at what time,
 * and shows rows about whether notifications can appear. load reads the live "Period" reminders
 * from the stored profile into the lead set and time fields, and draw builds checkboxes and
 * pickers that change that state and call the supplied change callback. save marks every existing
 * Period reminder deleted, writes one reminder per chosen lead and then reschedules alarms. The
 * static status and enable build permission rows and send the user to the matching system settings
 * screen.
 */
package com.zalmetro.mycalendar;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReminderChoices {
    final MainActivity activity;
    /**
     * A TreeSet keeps leads in ascending order and removes duplicates, so checkboxes and saved
     * reminders come out sorted.
     */
    final Set<Integer> leads = new TreeSet<>();
    /**
     * 09:00 is the fallback when load finds no matching reminder.
     */
    int hour = 9, minute = 0;

    ReminderChoices(MainActivity activity) { this.activity = activity; }

    void load() throws Exception {
        JSONArray rows = activity.store.profile().getJSONArray("reminders");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject reminder = rows.getJSONObject(i);
            // Skips deleted rows, rows of another type and disabled rows; a missing "enabled" key
            // counts as enabled.
            if (reminder.optBoolean("_deleted") || !reminder.optString("type").equals("Period")
                    || !reminder.optBoolean("enabled", true)) continue;
            leads.add(reminder.optInt("daysBefore"));
            // Each matching row overwrites the time, so the last one wins; a missing hour gives 9
            // and a missing minute gives 0.
            hour = reminder.optInt("hour", 9);
            minute = reminder.optInt("minute");
        }
    }

    void draw(LinearLayout parent, final Runnable change) throws Exception {
        activity.caption(parent, "Before your predicted period starts:");
        // 1, 3 and 7 always get a box, and any loaded lead is added, so saved leads of 0 and 14
        // show as 0, 1, 3, 7, 14.
        Set<Integer> visible = new TreeSet<>(Arrays.asList(1, 3, 7));
        visible.addAll(leads);
        for (final int days : visible) {
            // For example, 14 gives "14 days before" and 0 gives the first-day text.
            String label = days == 1 ? "1 day before"
                    : days == 7 ? "1 week before"
                    : days == 0 ? "On the first estimated day" : days + " days before";
            // Toggling only changes set membership, because the checkbox already shows its new
            // state.
            check(parent, label, leads.contains(days)).setOnCheckedChangeListener((button, enabled) -> {
                if (enabled) leads.add(days);
                else leads.remove(days);
                change.run();
            });
        }
        activity.row(parent, "More notice options", "Choose another number of days", R.drawable.ic_bell, () ->
                activity.numberDialog("Days before", 2.0, 0.0, 30.0, false, value -> {
                    leads.add((int) value);
                    change.run();
                    activity.render();
                }));
        activity.row(parent, "Reminder time", time(), R.drawable.ic_bell, () ->
                new TimePickerDialog(activity, (picker, h, min) -> {
                    hour = h;
                    minute = min;
                    change.run();
                    activity.safe(activity::render);
                }, hour, minute, true).show());
        activity.caption(parent, "Optional. Leave all choices off to skip reminders.");
    }

    CheckBox check(LinearLayout parent, String text, boolean checked) {
        CheckBox box = new CheckBox(activity);
        box.setText(text);
        box.setTextSize(16);
        box.setTextColor(Ui.INK);
        box.setButtonTintList(ColorStateList.valueOf(Ui.PINK));
        box.setMinHeight(activity.dp(48));
        box.setChecked(checked);
        parent.addView(box, Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT));
        return box;
    }

    String time() {
        // Zero-pads both fields, so hour 9 and minute 5 give "09:05".
        return String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
    }

    void save() throws Exception {
        JSONArray rows = activity.store.profile().getJSONArray("reminders");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject current = rows.getJSONObject(i);
            // Existing Period reminders are passed back to the store with a deleted flag instead
            // of being removed. Unchecked leads therefore stop, and the chosen ones are rewritten
            // below.
            if (!current.optBoolean("_deleted") && current.optString("type").equals("Period")) {
                current.put("_deleted", true);
                activity.store.reminder(current);
            }
        }
        String profileId = activity.store.profile().getString("id");
        // The name-based UUID depends only on the profile id and the lead, so saving 3 days again
        // reuses the id of the row just marked deleted.
        for (int days : leads) {
            // Stable id per profile and lead time
            String id = UUID.nameUUIDFromBytes(
                    (profileId + "/period-notice/" + days).getBytes(
                            StandardCharsets.UTF_8)).toString();
            // 127 sets all seven low bits of weekdays.
            activity.store.reminder(new JSONObject()
                    .put("id", id)
                    .put("type", "Period")
                    .put("title", "Period · " + days + " days before")
                    .put("daysBefore", days)
                    .put("hour", hour)
                    .put("minute", minute)
                    .put("weekdays", 127)
                    .put("enabled", true)
                    .put("managed", true));
        }
        // Runs after the rows are written so alarms follow the saved set. With no leads chosen,
        // only the deleted rows remain.
        Reminders.schedule(activity, activity.store);
    }

    static void status(MainActivity activity, LinearLayout parent) throws Exception {
        boolean ready = Reminders.notificationsEnabled(activity);
        activity.row(parent, ready ? "Notifications are on" : "Enable notifications",
                ready ? "Ready to show reminders" : "Choose Allow so reminders can appear",
                R.drawable.ic_bell, () -> enable(activity));
        // The exact-alarm row appears only while exact alarms are not allowed.
        if (!Reminders.exactAllowed(activity))
            activity.row(parent, "Keep reminders on time", "Allow alarms; otherwise Android may delay them",
                    R.drawable.ic_bell, () -> activity.startActivity(new Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + activity.getPackageName()))));
        // isBackgroundRestricted exists only from API 28, so older versions skip this row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).isBackgroundRestricted())
            activity.row(parent, "Background activity is restricted",
                    "Allow background activity in your phone settings",
                    R.drawable.ic_settings, () -> activity.startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()))));
        // The default of 0 means no test. The subtitle shows the time only while it is still in
        // the future.
        long test = Reminders.prefs(activity).getLong("testAt", 0);
        activity.row(parent, "Test reminder in 1 minute",
                test > System.currentTimeMillis() ? "Scheduled · "
                        + DateFormat.format("HH:mm:ss", test)
                        : "Close the app and check that it arrives", R.drawable.ic_bell, () -> {
                    // With notifications off, the tap goes to the enable flow instead of
                    // scheduling a test.
                    if (!Reminders.notificationsEnabled(activity)) {
                        enable(activity);
                        return;
                    }
                    Toast.makeText(activity, "Test scheduled for "
                            + DateFormat.format("HH:mm:ss",
                            Reminders.testInOneMinute(activity, activity.store)),
                            Toast.LENGTH_LONG).show();
                    // Re-renders so the row subtitle is rebuilt from the stored test time.
                    activity.render();
                });
        activity.row(parent, "How reminders work", "Closed app, restart and phone settings",
                R.drawable.ic_note, () -> new CalendarDialog(activity)
                        .setTitle("Reminders on your phone")
                        .setMessage("Reminders work offline, with CyclePetal closed. They restore after you restart and unlock your phone.\n\n"
                                + "Allow notifications and scheduled alarms. If alarms are off, Android may delay delivery. "
                                + "Some phones also have an auto-start or battery setting.\n\n"
                                + "After force-stopping an app, Android requires you to open it again. Changing your cycle history updates upcoming alerts.")
                        .setPositiveButton("Got it", null).show());
    }

    static void enable(MainActivity activity) {
        // On API 33 and later, without the permission, the runtime prompt is shown only once. The
        // flag is saved first, so later taps fall through to the settings screens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !activity.getPreferences(MainActivity.MODE_PRIVATE).getBoolean("askedNotifications", false)) {
            activity.getPreferences(MainActivity.MODE_PRIVATE).edit().putBoolean("askedNotifications", true).apply();
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 45);
            return;
        }
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)
                    activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // If notifications are on for the app, the "calendar-reminders" channel page opens;
            // otherwise the app-wide notification page opens.
            boolean appOn = manager.areNotificationsEnabled();
            intent = new Intent(appOn ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                    : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            if (appOn) intent.putExtra(Settings.EXTRA_CHANNEL_ID, "calendar-reminders");
        } else {
            // Below API 26 the only target is the app details page.
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
        }
        activity.startActivity(intent);
    }
}
