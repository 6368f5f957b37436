/*
 * Edits one period record. The constructor fixes the record id and the opening month. Each time
 * activity.render is called, draw rebuilds the whole screen from the shared PeriodRange and the
 * current month. Taps on the date tiles, day cells, month picker or checkbox change that range or
 * month and then render again. save writes the range through the activity's store, reschedules
 * reminders and refreshes the widget before closing; the delete and back paths also clear
 * activity.periodEditor before closing. The profile id captured at construction is checked again
 * at save time.
 */
package com.zalmetro.mycalendar;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.UUID;

final class PeriodEditor {
    final MainActivity activity;
    final String profile;
    final String recordId;
    final PeriodRange range;
    /**
     * Set only after putPeriod returns; after that, further save calls return without writing, so
     * a repeated tap cannot store the record twice.
     */
    boolean saved;
    /**
     * First day number of the month shown in the grid; the arrows, the date tiles, choose and jump
     * all move it.
     */
    int month;

    PeriodEditor(MainActivity activity, String editingId, int loadedStart, Integer loadedEnd, boolean editingEnd)
            throws Exception {
        this.activity = activity;
        profile = activity.store.profile().getString("id");
        // A new period gets a random id up front, so every save from this editor writes under the
        // same recordId.
        recordId = editingId == null ? UUID.randomUUID().toString() : editingId;
        // For a new record the start passed in is ignored and the range begins empty; loadedStart
        // then only picks the opening month.
        range = new PeriodRange(editingId, editingId == null ? null : loadedStart, loadedEnd, editingEnd);
        // The opening month follows the end when the end is being edited and one exists, otherwise
        // the start, but it is never later than today's month.
        int initial = Math.min(Dates.today(), editingEnd && loadedEnd != null ? loadedEnd : loadedStart);
        month = Dates.monthStart(initial);
    }

    void draw() throws Exception {
        activity.screen(range.id == null ? "Log period" : "Edit period", null, null);
        Ui.pad(activity.body, 16, 4, 16, 18);
        LinearLayout dates = Ui.row(activity);
        dateTile(dates, false);
        dateTile(dates, true);
        activity.body.addView(dates, Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT));
        LinearLayout calendar = activity.card(activity.body);
        Ui.pad(calendar, 10, 14, 10, 14);
        // While picking the end with start 10 and end 14 the label reads 14 - 10 + 1 = 5 days
        // selected; an equal start and end gives 1 day selected.
        String selectionText = range.selectingEnd
                ? (range.end == null ? "Choose the last day"
                        : range.end - range.start + 1 + (range.end.equals(range.start)
                        ? " day selected" : " days selected"))
                : "Choose the first day";
        TextView instruction = Ui.text(activity, selectionText, 16, Ui.PURPLE);
        Ui.pad(instruction, 8, 0, 8, 12);
        calendar.addView(instruction);
        LinearLayout monthRow = Ui.row(activity);
        TextView previous = activity.button("‹", Color.TRANSPARENT, Ui.PURPLE, () -> {
            this.month = Dates.addMonth(this.month, -1);
            activity.render();
        });
        previous.setContentDescription("Previous period month");
        monthRow.addView(previous, Ui.lp(activity, 48, 44));
        TextView title = Ui.text(activity, Dates.format(this.month, "MMMM yyyy"), 17, Ui.INK);
        title.setGravity(Gravity.CENTER);
        title.setContentDescription("Choose period month");
        monthRow.addView(title, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
        activity.click(title, this::jump);
        TextView next = activity.button("›", Color.TRANSPARENT, Ui.PURPLE, () -> {
            this.month = Dates.addMonth(this.month, 1);
            activity.render();
        });
        next.setContentDescription("Next period month");
        // Forward navigation stops at today's month: the arrow is disabled once the following
        // month would begin after the first of the current month.
        next.setEnabled(Dates.addMonth(this.month, 1) <= Dates.monthStart(Dates.today()));
        monthRow.addView(next, Ui.lp(activity, 48, 44));
        calendar.addView(monthRow);
        boolean monday = activity.store.settings().optBoolean("monday");
        // first is the week start for the month's first day, so month - first leading cells come
        // before day one.
        int first = Dates.weekStart(this.month, monday);
        int days = Dates.calendar(this.month).getActualMaximum(Calendar.DAY_OF_MONTH);
        // Rows needed for the leading cells plus the month's days, rounded up; for example, two
        // leading cells and 31 days give (2 + 31 + 6) / 7 = 5 rows.
        int weeks = (this.month - first + days + 6) / 7;
        LinearLayout weekdays = Ui.row(activity);
        for (int i = 0; i < 7; i++) {
            TextView d = Ui.text(activity, Dates.format(first + i, "EEE"), 12, Ui.MUTED);
            d.setGravity(Gravity.CENTER);
            weekdays.addView(d, new LinearLayout.LayoutParams(0, activity.dp(28), 1));
        }
        calendar.addView(weekdays);
        for (int w = 0; w < weeks; w++) {
            LinearLayout row = Ui.row(activity);
            for (int i = 0; i < 7; i++) {
                int day = first + w * 7 + i;
                boolean inMonth = day >= this.month && day < this.month + days;
                // A day can be tapped only inside the shown month and not after today; while
                // picking the end, it also cannot fall before the chosen start. Other cells are
                // greyed out and get no click handler.
                boolean selectable = inMonth && day <= Dates.today()
                        && (!range.selectingEnd || range.start == null || day >= range.start);
                TextView t = Ui.text(activity, inMonth ? String.valueOf(Dates.calendar(day).get(Calendar.DAY_OF_MONTH)) : "",
                        17, selectable ? Ui.INK : 0xffc4bdca);
                t.setGravity(Gravity.CENTER);
                boolean start = range.start != null && day == range.start;
                boolean end = range.end != null && day == range.end;
                // Endpoints get the strong fill and pink outline, the days between them a lighter
                // fill, and all other cells white.
                boolean within = range.start != null && range.end != null && day >= range.start && day <= range.end;
                int fill = start || end ? 0xffffc8de : within ? 0xffffeaf2 : Color.WHITE;
                int stroke = start || end ? Ui.PINK : Color.WHITE;
                t.setBackground(Ui.outline(fill, stroke, 10, activity));
                t.setSelected(start || end);
                if (inMonth) {
                    t.setContentDescription("Period date " + Dates.key(day));
                    t.setEnabled(selectable);
                    if (selectable) activity.click(t, () -> choose(day));
                }
                row.addView(t, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
            }
            calendar.addView(row);
        }
        // The ongoing checkbox appears only once a start exists, which matches
        // PeriodRange.setOngoing rejecting a missing start.
        if (range.start != null) {
            CheckBox ongoing = new CheckBox(activity);
            ongoing.setText("Still ongoing");
            ongoing.setTextColor(Ui.INK);
            ongoing.setMinHeight(activity.dp(48));
            ongoing.setChecked(range.ongoing);
            ongoing.setButtonTintList(android.content.res.ColorStateList.valueOf(Ui.PINK));
            ongoing.setOnCheckedChangeListener((button, checked) -> activity.safe(() -> {
                range.setOngoing(checked);
                activity.render();
            }));
            calendar.addView(ongoing);
        }
        // Save stays disabled and faded until the range is complete, meaning a start plus either
        // an end or the ongoing flag.
        TextView save = activity.button("Save period", Ui.HOT, Color.WHITE, this::save);
        save.setEnabled(range.complete());
        save.setAlpha(range.complete() ? 1 : 0.45f);
        save.setMinHeight(activity.dp(48));
        LinearLayout bottom = Ui.column(activity);
        Ui.pad(bottom, 16, 8, 16, 14);
        bottom.addView(save, Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT));
        ((LinearLayout) activity.body.getParent().getParent()).addView(bottom, Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT));
        // Delete is offered only when an existing record is being edited.
        if (range.id != null) {
            TextView delete = activity.button("Delete period", Color.TRANSPARENT, Ui.PURPLE, () -> new CalendarDialog(activity)
                    .setTitle("Delete this period?")
                    .setMessage("Your other dates and daily entries will be kept.")
                    .setPositiveButton("Delete", (d, w) -> activity.safe(() -> {
                        // After deletion, reminders and the widget are recomputed from the store,
                        // and both the editor and the focused period are cleared before closing.
                        activity.store.deletePeriod(range.id);
                        Reminders.schedule(activity, activity.store);
                        CalendarWidget.refresh(activity);
                        activity.periodEditor = null;
                        activity.periodFocusId = null;
                        activity.close();
                    }))
                    .setNegativeButton("Cancel", null).show());
            activity.body.addView(delete, Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT));
        }
    }

    void dateTile(LinearLayout row, boolean endTile) {
        // The tile for the endpoint currently being chosen gets a purple outline.
        boolean active = endTile == range.selectingEnd;
        Integer value = endTile ? range.end : range.start;
        // An ongoing range shows Still ongoing on the end tile instead of a date.
        String text = endTile && range.ongoing ? "Still ongoing"
                : value == null ? "Choose date" : Dates.format(value, "d MMM yyyy");
        LinearLayout tile = Ui.column(activity);
        Ui.pad(tile, 14, 14, 14, 14);
        tile.setMinimumHeight(activity.dp(76));
        tile.setBackground(Ui.outline(endTile ? 0xffefebfb : 0xffffe7ef, active ? Ui.PURPLE : Color.TRANSPARENT, 18, activity));
        tile.addView(Ui.text(activity, endTile ? "End date" : "Start date", 13, Ui.PURPLE));
        TextView date = Ui.text(activity, text, 17, Ui.INK);
        Ui.pad(date, 0, 8, 0, 0);
        tile.addView(date);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        if (endTile) parameters.leftMargin = activity.dp(8);
        row.addView(tile, parameters);
        tile.setContentDescription(endTile ? "Choose period end" : "Choose period start");
        activity.click(tile, () -> {
            // Tapping the end tile enters end selection only when a start exists; otherwise both
            // tiles fall back to start selection.
            range.selectingEnd = endTile && range.start != null;
            if (range.start != null) {
                // The grid moves to the month of the tile's date, or to the start's month when no
                // end is set yet.
                Integer anchor = endTile ? range.end : range.start;
                month = Dates.monthStart(anchor != null ? anchor : range.start);
            }
            activity.resetScrollOnRender = true;
            activity.render();
        });
    }

    void choose(int day) throws Exception {
        // chooseStart clears the end and switches to end selection, so two taps in a row pick the
        // start and then the end.
        if (range.selectingEnd) range.chooseEnd(day, Dates.today());
        else range.chooseStart(day, Dates.today());
        boolean monthChanged = month != Dates.monthStart(day);
        month = Dates.monthStart(day);
        // The scroll position is reset only when the chosen day moved the grid to a different
        // month.
        activity.resetScrollOnRender = monthChanged;
        activity.render();
    }

    void jump() {
        // The picker opens on the end when an existing end is being edited, otherwise on the
        // start, otherwise on the earlier of the shown month and today.
        int anchor = range.selectingEnd && range.end != null ? range.end
                : range.start == null ? Math.min(Dates.today(), month) : range.start;
        Calendar chosen = Dates.calendar(anchor);
        // The picked date goes through choose, so it gets the same range checks and re-render as a
        // tap on the grid.
        DatePickerDialog dialog = new DatePickerDialog(activity, (view, year, m, d) -> activity.safe(() ->
                choose(Dates.of(year, m, d))), chosen.get(Calendar.YEAR),
                chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        // The picker cannot go past the current moment.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        if (range.selectingEnd && range.start != null) {
            Calendar start = Dates.calendar(range.start);
            Calendar min = Calendar.getInstance();
            // clear resets every field, so min is midnight at the start of the start day and that
            // day itself can still be picked.
            min.clear();
            min.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
            dialog.getDatePicker().setMinDate(min.getTimeInMillis());
        }
        dialog.show();
    }

    void save() throws Exception {
        if (saved) return;
        if (!range.complete()) throw new IllegalArgumentException(
                "Choose a start and end date, or select Still ongoing.");
        // Refuses to write if the active profile differs from the one captured when the editor was
        // built.
        if (!activity.store.profile().getString("id").equals(profile)) {
            throw new IllegalStateException("Your profile changed. Reopen the period editor.");
        }
        // An ongoing range is stored with a null end.
        activity.store.putPeriod(recordId, range.start, range.ongoing ? null : range.end);
        // saved is set only after putPeriod returns, so a failed write leaves the editor able to
        // try again.
        saved = true;
        Reminders.schedule(activity, activity.store);
        CalendarWidget.refresh(activity);
        // The saved record becomes the focused period for the screen shown after closing.
        activity.periodFocusId = recordId;
        activity.periodEditor = null;
        activity.close();
        Toast.makeText(activity, "Period saved", Toast.LENGTH_SHORT).show();
    }

    void back() throws Exception {
        // Confirmation is asked for only if the range was changed; an untouched editor closes at
        // once.
        if (range.changed) {
            new CalendarDialog(activity).setTitle("Discard these dates?")
                    .setMessage("These period dates haven't been saved.")
                    .setPositiveButton("Keep editing", null)
                    .setNegativeButton("Discard", (d, w) -> activity.safe(() -> {
                        activity.periodEditor = null;
                        activity.close();
                    })).show();
        } else {
            activity.periodEditor = null;
            activity.close();
        }
    }

}
