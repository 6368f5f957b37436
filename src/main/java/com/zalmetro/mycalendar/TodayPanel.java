/*
 * Builds the Today tab inside the activity's body. The cards are a cycle status card (countdown,
 * optional companion pet, period check-in prompt, main action), a fertility card, companion
 * widgets, a weekly petal garden, a water tracker, today's notes and profile links. draw computes
 * one TodaySummary, Prediction and PeriodCheckIn up front, and every card and tap handler reads
 * those draw-time values. All cards hang off a LiveColumn, which checks once a minute while
 * attached, focused and visible. It re-renders the activity when the day number or the profile's
 * "_modified" stamp differs from the values it was built with.
 */
package com.zalmetro.mycalendar;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

final class TodayPanel {
    // Build the Today screen.
    static void draw(MainActivity a) throws Exception {
        int today = Dates.today();
        CycleEngine.Prediction prediction = a.store.prediction(today);
        // The summary combines stored periods, the prediction, the pregnancy flag and the due
        // date. When no due date is saved, the due date defaults to 280 days after today, so day
        // numbers here are counted in whole days.
        TodaySummary summary = TodaySummary.create(a.store.periods(), prediction, today,
                a.store.settings().optBoolean("pregnancy"),
                a.store.settings().optInt("dueDate", today + 280));
        PeriodCheckIn checkIn = PeriodCheckIns.state(a.store, today);

        // The column remembers today and the profile's "_modified" stamp at build time, so it can
        // later detect a new day or an edited profile. Every card below is added to this column.
        LiveColumn live = new LiveColumn(a, today, a.store.profile().optLong("_modified"));
        Ui.pad(live, 16, 0, 16, 18);
        a.body.addView(live, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
        LinearLayout panel = a.card(live);
        panel.setTag("today-cycle-card");
        panel.setContentDescription("Cycle status");
        // Only design 0 gets a raised card, with 1dp of elevation. The other designs sit flat.
        panel.setElevation(a.dp(Ui.design == 0 ? 1 : 0));
        panel.setClipChildren(false);

        // Designs 1 and 2 add a centred kicker line above the countdown. Design 1 shows the orbit
        // wording and design 2 the journal wording.
        if (Ui.design != 0) {
            TextView kicker = Ui.text(a, Ui.design == 1 ? "YOUR DAILY ORBIT" : "CYCLE JOURNAL \u00b7 TODAY",
                    11, Ui.PURPLE);
            kicker.setLetterSpacing(.14f);
            kicker.setGravity(Gravity.CENTER);
            panel.addView(kicker, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
            space(a, panel, 16);
        }
        LinearLayout row = Ui.row(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setClipChildren(false);
        panel.addView(row, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));

        LinearLayout copy = Ui.column(a);
        row.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView title = Ui.bold(a, summary.title, 11, Ui.PURPLE);
        title.setLetterSpacing(.10f);
        copy.addView(title);
        space(a, copy, 10);
        // The text size shrinks for longer content. The empty state gets 27 and any value longer
        // than five characters gets 34. Otherwise design 2 uses 54 and the rest use 48, so a
        // two-character value like "12" is 48 on design 0.
        TextView value = Ui.bold(a, summary.value,
                summary.state.equals("empty") ? 27 : summary.value.length() > 5 ? 34
                        : Ui.design == 2 ? 54 : 48,
                Ui.INK);
        value.setTag("today-countdown");
        copy.addView(value);
        space(a, copy, 3);
        copy.addView(Ui.text(a, summary.unit, 15, Ui.PURPLE));
        space(a, copy, 12);
        TextView dates = Ui.bold(a, summary.date, 16, Ui.INK);
        dates.setTag("today-period-date");
        copy.addView(dates);
        copy.setGravity(Gravity.START);
        // Each TextView in the copy column gets full-width layout params so its start gravity
        // aligns across the whole column. Spacers are plain Views and are skipped.
        for (int i = 0; i < copy.getChildCount(); i++)
            if (copy.getChildAt(i) instanceof TextView) {
                TextView text = (TextView) copy.getChildAt(i);
                text.setGravity(Gravity.START);
                text.setLayoutParams(Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
            }
        // Design 1 re-centres everything and moves the date line out of the copy column to the
        // bottom of the panel. It then wraps the copy in an oval ring at least 154dp tall.
        if (Ui.design == 1) {
            copy.setGravity(Gravity.CENTER);
            for (int i = 0; i < copy.getChildCount(); i++)
                if (copy.getChildAt(i) instanceof TextView)
                    ((TextView) copy.getChildAt(i)).setGravity(Gravity.CENTER);
            // The date view must leave its current parent before it is added to the panel. Android
            // throws IllegalStateException when a view that already has a parent is added again.
            copy.removeView(dates);
            panel.addView(dates, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
            dates.setGravity(Gravity.CENTER);
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(Ui.SURFACE);
            ring.setStroke(a.dp(2), Ui.BORDER);
            copy.setBackground(ring);
            Ui.pad(copy, 8, 22, 8, 22);
            copy.setMinimumHeight(a.dp(154));
        } else if (Ui.design == 2) {
            View rule = new View(a);
            rule.setBackgroundColor(Ui.BORDER);
            LinearLayout.LayoutParams lp = Ui.lp(a, MATCH_PARENT, 1);
            lp.bottomMargin = a.dp(15);
            // Design 2 inserts a full-width border rule at child index 1 of the panel, with 15dp
            // below it.
            panel.addView(rule, 1, lp);
        }

        // The pet is shown unless the "pet" setting is explicitly false. Screens narrower than
        // 350dp get an 88 pet instead of 104, and the stage is 8 wider than the pet.
        if (a.store.settings().optBoolean("pet", true)) {
            boolean smallPhone = a.getResources().getConfiguration().screenWidthDp < 350;
            int size = smallPhone ? 88 : 104;
            FrameLayout stage = new FrameLayout(a);
            stage.setClipChildren(false);
            stage.setClipToPadding(false);
            LinearLayout.LayoutParams petBox = Ui.lp(a, size + 8, 144);
            petBox.leftMargin = a.dp(8);
            row.addView(stage, petBox);
            // The stage drawing is added before the pet. FrameLayout draws children in order, so
            // the floor ovals sit underneath the companion.
            stage.addView(new CompanionStage(a), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            CompanionView pet = PetCatalogue.current(a, size);
            stage.addView(pet, new FrameLayout.LayoutParams(MATCH_PARENT, a.dp(122), Gravity.TOP));
            // A tap makes the pet react and advances the companion care state. The first tap ever
            // also stores petPlayHintSeen and shows the gesture hint, so the toast appears only
            // once.
            a.click(pet, () -> {
                pet.react();
                CompanionCare.nextHome(a);
                if (!a.store.settings().optBoolean("petPlayHintSeen")) {
                    a.store.setting("petPlayHintSeen", true);
                    Toast.makeText(a, "Swipe to turn \u00b7 hold to choose", Toast.LENGTH_SHORT).show();
                }
            });
            // The long-press opens the companion chooser. Returning true consumes the event, so
            // the tap handler above does not also fire.
            pet.setOnLongClickListener(view -> {
                a.safe(a::petDialog);
                return true;
            });
            // The stored petStyle is clamped into the NAMES range. With four names, a stored 9
            // shows name 3 and a negative value shows name 0.
            int petIndex = Math.max(0, Math.min(PetCatalogue.NAMES.length - 1,
                    a.store.settings().optInt("petStyle")));
            TextView petLabel = Ui.text(a, PetCatalogue.NAMES[petIndex] + " \u2661", 12, Ui.PURPLE);
            petLabel.setGravity(Gravity.CENTER);
            stage.addView(petLabel, new FrameLayout.LayoutParams(MATCH_PARENT, a.dp(22), Gravity.BOTTOM));
            petLabel.setContentDescription("Choose companion");
            a.click(petLabel, a::petDialog);
        }

        space(a, panel, 14);
        TextView note = Ui.text(a, summary.hint, 12, Ui.MUTED);
        note.setGravity(Gravity.START);
        panel.addView(note, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
        a.click(note, a::predictionHelp);
        space(a, panel, 14);
        // When a period check-in is due, the question is shown. If the user already answered "not
        // yet" today, a reminder note follows that they can still log the start.
        if (checkIn.due) {
            TextView prompt = Ui.bold(a, "Has your period started, lovely? \u2661", 18, Ui.INK);
            prompt.setTag("period-checkin-question");
            panel.addView(prompt, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
            space(a, panel, 8);
            if (PeriodCheckIns.answered(a.store.profile(), checkIn, today)) {
                panel.addView(Ui.text(a, "Not yet \u00b7 checked in today \u2661\nYou can still save your start whenever you're ready.",
                        13, Ui.MUTED), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
                space(a, panel, 12);
            }
        }
        LinearLayout actions = Ui.row(a);
        panel.addView(actions, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
        // A due check-in overrides the summary's action label, and the handler below checks for it
        // in the same order.
        String mainActionText = checkIn.due ? "Yes, it started \u2661" : summary.action;
        // Branch order matters. Pregnancy mode wins first, then an invalid prediction sends the
        // user to onboarding, then a due check-in records the start. After that an existing period
        // opens for editing, marked ongoing when it has no end. Otherwise a new period dialog
        // opens on today.
        MainActivity.Action mainAction = () -> {
            if (summary.pregnancy) a.pregnancyDialog();
            else if (!prediction.valid) a.onboarding();
            else if (checkIn.due) PeriodCheckIns.started(a);
            else if (summary.current != null)
                a.openPeriodSession(summary.current.id, summary.current.start, summary.current.end,
                        summary.current.end == null);
            else a.periodDialog(null, today, null);
        };
        TextView cta = a.button(mainActionText, Ui.HOT, Color.WHITE, mainAction);
        cta.setTextSize(15);
        cta.setMinHeight(a.dp(48));
        actions.addView(cta, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageButton calendarButton = new ImageButton(a);
        // Icon-only calendar section shortcut with explicit accessibility text.
        calendarButton.setImageDrawable(CenteredIconDrawable.create(a, R.drawable.ic_calendar));
        calendarButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The calendar shortcut gets a pill background with a radius of 24, passed to Ui.shape.
        calendarButton.setBackground(Ui.shape(0xFFF1EDFB, 24, a));
        Ui.pad(calendarButton, 12, 10, 12, 10);
        calendarButton.setContentDescription("Open calendar");
        // Tapping the shortcut jumps to the calendar tab with today selected.
        a.click(calendarButton, () -> openCalendar(a, today));
        LinearLayout.LayoutParams calendarParams = Ui.lp(a, 52, 48);
        calendarParams.leftMargin = a.dp(8);
        actions.addView(calendarButton, calendarParams);
        // A due check-in also gets a full-width "Not yet" button and a reassurance row. The
        // notification row is added only when periodCheckIns is on (default true) and
        // notifications are currently disabled.
        if (checkIn.due) {
            space(a, panel, 8);
            TextView notYet = a.button("Not yet", Ui.SOFT, Ui.PURPLE,
                    () -> PeriodCheckIns.notYet(a));
            notYet.setMinHeight(a.dp(48));
            notYet.setTag("period-checkin-not-yet");
            panel.addView(notYet, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
            a.row(panel, "A little reassurance", "About late days and your estimate",
                    R.drawable.ic_care, () -> PeriodCheckIns.help(a));
            if (a.store.settings().optBoolean("periodCheckIns", true)
                    && !Reminders.notificationsEnabled(a))
                a.row(panel, "Enable check-in notifications", "A gentle nudge with the app closed",
                        R.drawable.ic_bell, () -> ReminderChoices.enable(a));
        }

        // The fertility card is left out entirely in pregnancy mode.
        if (!summary.pregnancy) {
            LinearLayout fertile = a.card(live);
            Ui.pad(fertile, 18, 18, 18, 16);
            fertile.setTag("today-fertility-card");
            LinearLayout head = Ui.row(a);
            fertile.addView(head, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
            FrameLayout badge = new FrameLayout(a);
            badge.setBackground(Ui.shape(Ui.SOFT, 20, a));
            badge.addView(Ui.icon(a, R.drawable.ic_flower, 26), new FrameLayout.LayoutParams(
                    a.dp(26), a.dp(26), Gravity.CENTER));
            head.addView(badge, Ui.lp(a, 40, 40));
            LinearLayout text = Ui.column(a);
            Ui.pad(text, 12, 0, 4, 0);
            head.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView heading = Ui.bold(a, "Ovulation & fertility", 17, Ui.INK);
            heading.setTag("ovulation-card-title");
            text.addView(heading, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
            space(a, text, 4);
            // The headline depends on the window state. A fertileStart of 0 means no window, so
            // the summary's fertility date text is used. A current window uses its title.
            // Otherwise the text counts down: a start one day ahead reads "in 1 day" and five days
            // ahead reads "in 5 days".
            String when = summary.fertileStart == 0 ? summary.fertilityDate
                    : summary.fertilityState.equals("current") ? summary.fertilityTitle
                    : "Next window \u00b7 in " + (summary.fertileStart - today) + (summary.fertileStart - today == 1
                            ? " day" : " days");
            text.addView(Ui.text(a, when, 13, Ui.PURPLE), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
            TextView chevron = Ui.text(a, "\u203A", 23, Ui.PURPLE);
            chevron.setGravity(Gravity.CENTER);
            head.addView(chevron, Ui.lp(a, 24, 48));
            // The window range and ovulation date appear only when a window exists.
            if (summary.fertileStart != 0) {
                space(a, fertile, 18);
                LinearLayout window = Ui.row(a);
                window.setGravity(Gravity.TOP);
                fertile.addView(window, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
                LinearLayout leftColumn = Ui.column(a);
                window.addView(leftColumn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                leftColumn.addView(Ui.text(a, "FERTILE WINDOW", 10, Ui.MUTED));
                space(a, leftColumn, 5);
                leftColumn.addView(Ui.bold(a, compactRange(summary.fertileStart, summary.fertileEnd), 20, Ui.INK),
                        Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
                LinearLayout rightColumn = Ui.column(a);
                Ui.pad(rightColumn, 16, 0, 0, 0);
                window.addView(rightColumn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                rightColumn.addView(Ui.text(a, "EST. OVULATION", 10, Ui.PURPLE));
                space(a, rightColumn, 5);
                TextView date = Ui.bold(a, Dates.format(summary.ovulationDay, "d MMM"), 20, Ui.PURPLE);
                date.setTag("today-ovulation-date");
                rightColumn.addView(date, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
                space(a, fertile, 12);
                // An irregular cycle takes priority over fertilityAvailable. Without either, the
                // label says the estimate is still learning.
                String basis = prediction.irregular ? "Approximate \u00b7 cycles vary"
                        : prediction.fertilityAvailable ? "Calendar estimates" : "Starting estimate \u00b7 still learning";
                fertile.addView(Ui.text(a, basis, 11, Ui.MUTED), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
            }
            fertile.setContentDescription("Fertility details");
            // Tapping anywhere on the card opens the explanatory dialog, using the same draw-time
            // summary.
            a.click(fertile, () -> fertilityDetails(a, summary, prediction));
        }

        // Companion widgets are positioned after the Today status.
        CompanionCare.home(a, live);
        // Daily actions stay below the primary cycle status on the Today screen.
        garden(a, live, today);
        LinearLayout water = a.card(live);
        // The subtitle shows today's logged millilitres against the goal, which defaults to 2000.
        a.row(water, "Drink water", a.store.day(today).optInt("water") + " / "
                        + a.store.settings().optInt("waterGoal", 2000) + " ml",
                R.drawable.ic_water, a::waterDialog);
        LinearLayout waterRow = Ui.row(a);
        // Both buttons step by cupSize, which defaults to 300. The weights 1 and 3 split the row's
        // width so the add button is about three times as wide as the minus button.
        waterRow.addView(a.button("\u2212", 0xFFE5E4F5, Ui.PURPLE,
                () -> a.changeWater(-a.store.settings().optInt("cupSize", 300))), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView add = a.button("+ " + a.store.settings().optInt("cupSize", 300) + " ml", 0xFFE3F2FF, Ui.PURPLE,
                () -> a.changeWater(a.store.settings().optInt("cupSize", 300)));
        LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 3);
        addLp.leftMargin = a.dp(10);
        waterRow.addView(add, addLp);
        water.addView(waterRow);

        // The notes card appears only when today already has an entry.
        JSONObject todayRecord = a.store.day(today);
        if (a.hasEntry(todayRecord)) {
            LinearLayout checked = a.card(live);
            a.title(checked, "Today's notes");
            a.caption(checked, a.daySummary(todayRecord));
            a.fullButton(checked, "Edit today", () -> a.edit(today));
        }

        // Profile and partner controls use the shared settings-row component.
        LinearLayout people = a.card(live);
        // getString throws JSONException when the profile has no "name", and that exception leaves
        // draw.
        a.row(people, "My profile", a.store.profile().getString("name"), R.drawable.ic_flower, () -> a.open("profiles"));
        a.row(people, "Invite my partner", "Share cycle updates privately", R.drawable.ic_heart,
                () -> a.open("partner"));
    }

    /**
     * The status column repaints itself when the calendar day rolls over or the profile changes
     * while the Today tab is on screen.
     */
    static final class LiveColumn extends LinearLayout {
        final MainActivity activity;
        int shownDay;
        long shownVersion;
        /**
         * A single Runnable instance is kept so removeCallbacks can cancel exactly the pulse that
         * was posted.
         */
        final Runnable pulse = this::tick;

        LiveColumn(MainActivity hostActivity, int day, long version) {
            super(hostActivity);
            activity = hostActivity;
            shownDay = day;
            shownVersion = version;
            setOrientation(VERTICAL);
            setTag("today-live-status");
        }

        private void tick() {
            // The pulse stops rather than reschedules when the column is hidden, unfocused or
            // detached. The attach, focus and visibility callbacks restart it through resume.
            if (!isAttachedToWindow() || !hasWindowFocus() || getWindowVisibility() != View.VISIBLE) return;
            activity.safe(() -> {
                // The pulse reschedules only when nothing changed. When refresh re-renders, it
                // does not post again from this column.
                if (!refresh()) postDelayed(pulse, 60_000L);
            });
        }

        boolean refresh() throws Exception {
            // No refresh happens while the app is locked, another page is open, or a tab other
            // than tab 0 is selected.
            if (activity.locked || !activity.page.equals("main") || activity.tab != 0) return false;
            int day = Dates.today();
            long version = activity.store.profile().optLong("_modified");
            // A re-render is triggered only by a new day (after midnight) or a changed "_modified"
            // stamp. For example, a day of 100 with an unchanged stamp does nothing until the day
            // becomes 101.
            if (day == shownDay && version == shownVersion) return false;
            // The selected day moves to the new today before render, so the rebuilt screen starts
            // on the current date.
            activity.selected = day;
            activity.render();
            return true;
        }

        /**
         * Removing any pending pulse before posting keeps at most one pulse queued. Posting
         * without delay runs a check as soon as the column becomes active.
         */
        private void resume() {
            removeCallbacks(pulse);
            post(pulse);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            resume();
        }

        /**
         * The pulse is cancelled so it cannot run against a column that has left the window.
         */
        @Override protected void onDetachedFromWindow() {
            removeCallbacks(pulse);
            super.onDetachedFromWindow();
        }

        @Override public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            if (hasFocus) resume();
            else removeCallbacks(pulse);
        }

        @Override protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // Returns early while activity is still unset.
            if (activity == null) return;
            if (visibility == View.VISIBLE) resume();
            else removeCallbacks(pulse);
        }
    }

    /**
     * Draws three flat ovals as a floor and shadow under the companion. The shapes are decorative
     * and are hidden from accessibility services.
     */
    private static final class CompanionStage extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        CompanionStage(MainActivity activity) {
            super(activity);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override protected void onDraw(Canvas canvas) {
            // The ovals scale with the view. The outer band spans 70–86% of the height, the top
            // face 67–82% and the inner shadow 72–79%. Their colours depend on the design and on
            // dark mode.
            float width = getWidth(), height = getHeight();
            paint.setColor(Ui.design == 0 ? 0xFFE9E0F5 : Ui.BORDER);
            canvas.drawOval(width * .06f, height * .70f, width * .94f, height * .86f, paint);
            paint.setColor(Ui.design == 0 ? 0xFFF4EAFA : Ui.SOFT);
            canvas.drawOval(width * .06f, height * .67f, width * .94f, height * .82f, paint);
            paint.setColor(Ui.dark() ? 0x55443B61 : 0x18705899);
            canvas.drawOval(width * .20f, height * .72f, width * .80f, height * .79f, paint);
        }
    }

    // Shortens the range when both days fall in the same month of the same year.
    private static String compactRange(int start, int end) {
        Calendar left = Dates.calendar(start), right = Dates.calendar(end);
        if (left.get(Calendar.YEAR) == right.get(Calendar.YEAR)
                && left.get(Calendar.MONTH) == right.get(Calendar.MONTH))
            return Dates.format(start, "d") + "\u2013" + Dates.format(end, "d MMM");
        return TodaySummary.shortRange(start, end);
    }

    // Switch to the calendar tab with the given day selected.
    private static void openCalendar(MainActivity a, int day) throws Exception {
        // All navigation state is set before render, because render reads it. Both the general and
        // the calendar selection point at the day, and the month is set to that day's month start.
        a.tab = 1;
        a.selected = day;
        a.calendarSelected = day;
        a.month = Dates.monthStart(day);
        // This flag asks the next render to reset the scroll position, so the calendar does not
        // open at the Today tab's scroll offset.
        a.resetScrollOnRender = true;
        a.render();
    }

    // Dialog explaining the fertile window estimate.
    private static void fertilityDetails(MainActivity a, TodaySummary summary,
                                          CycleEngine.Prediction prediction) {
        LinearLayout box = Ui.column(a);
        Ui.pad(box, 24, 8, 24, 18);
        a.title(box, summary.fertilityTitle);
        a.caption(box, summary.fertilityDate);
        a.caption(box, summary.fertilityHint);
        // The ovulation line is optional and is skipped when the summary has none.
        if (summary.ovulationDate != null) a.caption(box, summary.ovulationDate);
        a.caption(box, PredictionText.basis(prediction));
        a.caption(box, "These dates estimate timing; they cannot confirm ovulation or identify safe days for unprotected sex.");
        // "View calendar" opens the calendar at the window start, or at today when there is no
        // window (fertileStart is 0).
        new CalendarDialog(a).setTitle("Your fertility outlook").setView(box)
                .setPositiveButton("Got it", null)
                .setNeutralButton("View calendar", (dialog, which) -> a.safe(() ->
                        openCalendar(a, summary.fertileStart == 0 ? Dates.today() : summary.fertileStart)))
                .show();
    }

    // Weekly grid of days that have a check-in
    private static void garden(MainActivity a, LinearLayout parent, int today) throws Exception {
        // The grid always starts from the selected week start and fills seven fixed columns.
        int start = Dates.weekStart(today, a.store.settings().optBoolean("monday"));
        // A day counts only if it is not after today and has an entry, so future days are never
        // filled in. With a Monday week start and today a Wednesday, at most three petals can be
        // planted.
        boolean[] done = new boolean[7];
        int count = 0;
        for (int i = 0; i < 7; i++) {
            int d = start + i;
            done[i] = d <= today && a.hasEntry(a.store.day(d));
            if (done[i]) count++;
        }
        // Today's own entry state drives the subtitle separately from the weekly array.
        boolean todayDone = a.hasEntry(a.store.day(today));

        LinearLayout box = a.card(parent);
        box.setTag("today-garden");

        LinearLayout head = Ui.row(a);
        box.addView(head, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
        TextView title = Ui.bold(a, "Your petal garden", 18, Ui.INK);
        title.setGravity(Gravity.START);
        head.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The counter shows petals planted out of the seven fixed days, for example "3 / 7".
        TextView progress = Ui.bold(a, count + " / 7", 14, Ui.PURPLE);
        progress.setGravity(Gravity.CENTER);
        progress.setTag("garden-progress");
        progress.setContentDescription(count + " of 7 petals this week");
        head.addView(progress, Ui.lp(a, 44, WRAP_CONTENT));

        space(a, box, 6);
        TextView sub = Ui.text(a, todayDone ? "Today's petal is planted" : "How are you feeling today?", 14, Ui.MUTED);
        sub.setGravity(Gravity.START);
        box.addView(sub, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));

        LinearLayout row = Ui.row(a);
        Ui.pad(row, 0, 14, 0, 14);
        box.addView(row, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
        for (int i = 0; i < 7; i++) {
            LinearLayout col = Ui.column(a);
            col.setGravity(Gravity.CENTER);
            ImageView flower = Ui.icon(a, R.drawable.ic_flower, 25);
            flower.setAlpha(done[i] ? 1f : .20f);
            col.addView(flower, Ui.lp(a, 30, 32));
            int d = start + i;
            // The narrow weekday pattern is cut to its first character, giving a single-letter
            // column label. Today's letter is highlighted.
            TextView day = Ui.text(a, Dates.format(d, "EEEEE").substring(0, 1), 11,
                    d == today ? Ui.PURPLE : Ui.MUTED);
            day.setGravity(Gravity.CENTER);
            col.addView(day, Ui.lp(a, MATCH_PARENT, 26));
            // The spoken description distinguishes three cases: planted days, future days ("coming
            // up") and past days without an entry.
            col.setContentDescription(Dates.format(d, "EEEE d MMM") + (done[i] ? ", petal planted"
                    : d > today ? ", coming up" : ", no check-in"));
            row.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }

        LinearLayout actions = Ui.row(a);
        box.addView(actions, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
        TextView check = a.button("Check in", 0xFFF0EAFA, Ui.PURPLE, () -> checkIn(a, today));
        check.setTextSize(14);
        check.setMinHeight(a.dp(48));
        actions.addView(check, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Opens today's editor first, so the symptom picker that follows writes into today's
        // record.
        TextView log = a.button("Add Symptom", Color.TRANSPARENT, Ui.PURPLE, () -> {
            a.edit(today);
            a.chooseMultiple("Symptoms", "symptoms", MainActivity.SYMPTOMS);
        });
        log.setTextSize(14);
        log.setMinHeight(a.dp(48));
        LinearLayout.LayoutParams logLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        logLp.leftMargin = a.dp(6);
        actions.addView(log, logLp);
    }

    // Save a single-mood check-in from the garden quick action.
    private static void checkIn(MainActivity a, int today) {
        // The chosen mood is added to today's moods array, and the day is saved and re-rendered.
        a.chooseOne("How are you feeling?", new String[]{"Happy", "Relaxed", "Neutral", "Emotional", "Exhausted"},
                "", mood -> {
                    JSONArray moods = a.store.day(today).optJSONArray("moods");
                    if (moods == null) moods = new JSONArray();
                    boolean exists = false;
                    // Scans every stored mood for a match. If "Happy" is already stored, choosing
                    // it again adds nothing, but the save and render still run.
                    for (int i = 0; i < moods.length(); i++) exists |= mood.equals(moods.optString(i));
                    if (!exists) moods.put(mood);
                    a.store.field(today, "moods", moods);
                    a.render();
                    // The lookup runs after render, against the views render produced. If a
                    // companion with this tag exists, its reaction waits until layout completes.
                    CompanionView pet = a.body.findViewWithTag("today-companion");
                    if (pet != null) pet.reactWhenLaidOut();
                    Toast.makeText(a, "A petal for taking a moment for yourself", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Spacers are empty Views with a width of 1 and the given height. That is why the
     * text-alignment loop in draw skips them.
     */
    private static void space(MainActivity a, LinearLayout parent, int height) {
        parent.addView(new View(a), Ui.lp(a, 1, height));
    }
}
