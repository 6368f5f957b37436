/*
 * Runs the first-launch setup as a small state machine over step, keeping the answers in a JSON
 * draft that is written through Vault after each change, so the flow resumes where it stopped.
 * draw renders the current step into activity.body; it hands negative steps to intro and, once
 * saved, hands over to complete. Buttons change step, call persist and then render again. finish
 * writes the period and settings to activity.store, deletes the draft and shows the completion
 * screen. skip deletes the draft and returns to the main page without saving any answers.
 */
package com.zalmetro.mycalendar;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CycleGuide {
    final MainActivity activity;
    final Vault vault;
    final ReminderChoices choices;
    /**
     * Draft keys: profile, id, start, end, ongoing, cycle, variable, and, added by persist, step,
     * hour, minute and leads.
     */
    JSONObject state;
    // -2 and -1 are the intro screens, 0..3 the setup steps.
    int step;
    /**
     * Set by finish: it stops persist from recreating the deleted draft and makes draw show the
     * completion screen.
     */
    boolean saved;

    /**
     * Loads the saved draft, or starts a new one seeded from the settings and the last stored
     * period, then saves it straight away.
     */
    CycleGuide(MainActivity activity) throws Exception {
        this.activity = activity;
        vault = new Vault(activity);
        choices = new ReminderChoices(activity);
        String stored = vault.read("setup-draft.enc");
        state = stored == null ? new JSONObject() : new JSONObject(stored);
        String profileId = activity.store.profile().getString("id");
        // A draft saved for a different profile is discarded and rebuilt.
        if (!profileId.equals(state.optString("profile"))) state = new JSONObject();
        if (state.length() == 0) {
            state.put("profile", profileId).put("id", UUID.randomUUID().toString())
                    .put("cycle", activity.store.settings().optInt("cycleLength", 28))
                    .put("variable", activity.store.settings().optBoolean("variableCycles"));
            List<CycleEngine.Period> periods = activity.store.periods();
            if (!periods.isEmpty()) {
                CycleEngine.Period last = periods.get(periods.size() - 1);
                // Reusing the last period's id means finish passes that id to putPeriod, so setup
                // edits that period instead of adding a new one.
                state.put("id", last.id).put("start", last.start);
                if (last.end != null) state.put("end", last.end);
                else state.put("ongoing", true);
            }
            // A new draft takes the reminder choices from choices.load, while a resumed draft
            // restores them from its own keys below; the welcome screens appear only while
            // welcomed is unset.
            choices.load();
            if (!activity.store.settings().optBoolean("welcomed")) step = -2;
        } else {
            // A missing step reads as 0, the first setup step.
            step = state.optInt("step");
            choices.hour = state.optInt("hour", 9);
            choices.minute = state.optInt("minute", 0);
            JSONArray array = state.optJSONArray("leads");
            if (array != null) for (int i = 0; i < array.length(); i++) choices.leads.add(array.getInt(i));
        }
        persist();
    }

    /**
     * Copies step and the reminder choices into state before writing, so every save captures them;
     * does nothing after finish.
     */
    void persist() throws Exception {
        if (saved) return;
        state.put("step", step).put("hour", choices.hour).put("minute", choices.minute)
                .put("leads", new JSONArray(choices.leads));
        vault.write("setup-draft.enc", state.toString());
    }

    void changed() {
        activity.safe(this::persist);
    }

    /**
     * Setting welcomed keeps the constructor from starting at the welcome screen again; the draft
     * is deleted and nothing from it is stored.
     */
    void skip() throws Exception {
        vault.delete("setup-draft.enc");
        activity.store.setting("welcomed", true);
        activity.guide = null;
        activity.page = "main";
        activity.pages.clear();
        activity.resetScrollOnRender = true;
        activity.render();
    }

    void back() throws Exception {
        // Going back from the first welcome screen, or after finishing, leaves setup altogether.
        if (saved || step <= -2) {
            skip();
            return;
        }
        step--;
        persist();
        activity.resetScrollOnRender = true;
        activity.render();
    }

    void draw() throws Exception {
        // The toolbar Skip action appears only on steps 0 to 3.
        activity.screen(saved ? "You're ready" : "Get started", saved || step < 0 ? null : "Skip",
                saved || step < 0 ? null : this::skip);
        Ui.pad(activity.body, 20, 12, 20, 24);
        if (saved) {
            complete();
            return;
        }
        if (step < 0) {
            intro();
            return;
        }
        LinearLayout progress = Ui.row(activity);
        Ui.pad(progress, 2, 0, 2, 14);
        // Four progress dots, filled up to and including the current step; on step 1, dots 0 and 1
        // are pink.
        for (int i = 0; i < 4; i++) {
            View dot = new View(activity);
            dot.setBackground(Ui.shape(i <= step ? Ui.PINK : 0xffe4dce9, 3, activity));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, activity.dp(4), 1);
            p.setMargins(activity.dp(3), 0, activity.dp(3), 0);
            progress.addView(dot, p);
        }
        activity.body.addView(progress);
        TextView label = Ui.text(activity, "STEP " + (step + 1) + " OF 4", 12, Ui.PURPLE);
        Ui.pad(label, 4, 2, 0, 10);
        activity.body.addView(label);
        LinearLayout card = activity.card(activity.body);
        Ui.pad(card, 22, 26, 22, 24);

        if (step == 0) {
            heading(card, "When did it start?");
            activity.caption(card, "The first day of your last period.");
            // The default only sets where the picker opens; start is stored only once a date is
            // picked, which Continue requires.
            dateRow(card, "Choose start date", "start", state.optInt("start", Dates.today()), false);
        }
        if (step == 1) {
            heading(card, "When did it end?");
            activity.caption(card, "The last day of bleeding. Started " + Dates.format(state.getInt("start"), "d MMM") + ".");
            CompoundButton ongoing = choices.check(card, "My period is still ongoing", state.optBoolean("ongoing"));
            // Re-renders so that the end-date row appears or disappears; an end already chosen
            // stays in state while the period is marked ongoing.
            ongoing.setOnCheckedChangeListener((ignored, checked) -> activity.safe(() -> {
                state.put("ongoing", checked);
                persist();
                activity.render();
            }));
            if (!state.optBoolean("ongoing")) {
                // The picker opens three days after the start, but never later than today.
                int suggestedEnd = Math.min(Dates.today(), state.getInt("start") + 3);
                dateRow(card, "Choose end date", "end", suggestedEnd, true);
            }
        }
        if (step == 2) {
            heading(card, "Your rhythm");
            activity.caption(card, "How many days between period starts?");
            activity.row(card, "Usual cycle length", state.optInt("cycle", 28) + " days", R.drawable.ic_calendar, () ->
                    activity.numberDialog("Usual cycle length", state.optInt("cycle", 28), 15, 90, false, value -> {
                        // The dialog's value is narrowed to int, within the 15 to 90 bounds passed
                        // above.
                        state.put("cycle", (int) value);
                        persist();
                        activity.render();
                    }));
            CompoundButton variable = choices.check(card, "My cycle dates vary", state.optBoolean("variable"));
            // Only saves, without a render, because nothing on this step depends on the flag.
            variable.setOnCheckedChangeListener((ignored, checked) -> activity.safe(() -> {
                state.put("variable", checked);
                persist();
            }));
            activity.caption(card, "Not sure? Leave 28 days for now. Your estimate adapts as you log more cycles.");
        }
        if (step == 3) {
            heading(card, "A gentle heads-up");
            choices.draw(card, this::changed);
        }

        // Checks the data the current step needs before moving on, and hands over to finish on the
        // last step.
        activity.fullButton(card, step == 3 ? "Finish setup" : "Continue", () -> {
            if (step == 0 && !state.has("start")) throw new IllegalArgumentException("Choose your period start date, or tap Skip.");
            if (step == 1 && !state.optBoolean("ongoing") && !state.has("end")) throw new IllegalArgumentException("Choose an end date, or select still ongoing.");
            if (step < 3) {
                step++;
                persist();
                activity.resetScrollOnRender = true;
                activity.render();
            } else finish();
        });
        // Steps 1 to 3 get a Previous button; step 0 relies on the toolbar Skip instead.
        if (step > 0) activity.body.addView(activity.button("Previous step", Color.TRANSPARENT, Ui.PURPLE, this::back), Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT));
    }

    void intro() throws Exception {
        // Step -2 is the welcome card and -1 explains the dates; advanceIntro moves from -2 to -1
        // and then to 0.
        activity.toolbarTitle.setText(step == -2 ? "CyclePetal" : "Before we begin");
        LinearLayout card = activity.card(activity.body);
        Ui.pad(card, 22, 24, 22, 24);
        if (step == -2) {
            ImageView mark = Ui.icon(activity, R.drawable.ic_flower, 62);
            LinearLayout.LayoutParams p = Ui.lp(activity, 62, 62);
            p.gravity = Gravity.CENTER_HORIZONTAL;
            p.bottomMargin = activity.dp(22);
            card.addView(mark, p);
            heading(card, "Welcome to CyclePetal");
            activity.caption(card, "A little help understanding your cycle, day by day.");
            feature(card, R.drawable.ic_calendar, "Track your period", "Record your dates and see the next prediction.");
            feature(card, R.drawable.ic_sun, "Get to know your patterns", "Keep notes on symptoms, moods and how you feel.");
            feature(card, R.drawable.ic_bell, "Choose gentle reminders", "A heads-up at the time that suits you.");
            activity.fullButton(card, "Show me how", () -> advanceIntro());
        } else {
            heading(card, "Let's start with your dates");
            activity.caption(card, "The start and end of your last period help us make your first prediction.");
            feature(card, R.drawable.ic_flow, "Choose the first day", "Start with the first day of bleeding.");
            feature(card, R.drawable.ic_calendar, "Then choose the last day", "If it's still happening, select Still ongoing.");
            activity.caption(card, "Not sure of the dates? You can explore first and add them later.");
            activity.fullButton(card, "Choose my dates", () -> advanceIntro());
        }
        activity.body.addView(activity.button("Explore first", Color.TRANSPARENT, Ui.PURPLE, this::skip), Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT));
        if (step == -2) activity.caption(activity.body, "Sync and partner sharing are optional. You choose what to share.").setGravity(Gravity.CENTER);
        else activity.body.addView(activity.button("Back", Color.TRANSPARENT, Ui.PURPLE, this::back), Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT));
    }

    void feature(LinearLayout parent, int icon, String title, String detail) {
        LinearLayout row = Ui.row(activity);
        row.setGravity(Gravity.TOP);
        Ui.pad(row, 0, 18, 0, 0);
        row.addView(Ui.icon(activity, icon, 28), Ui.lp(activity, 28, 28));
        LinearLayout text = Ui.column(activity);
        Ui.pad(text, 14, 0, 0, 0);
        text.addView(Ui.text(activity, title, 17, Ui.INK));
        TextView body = Ui.text(activity, detail, 14, Ui.MUTED);
        Ui.pad(body, 0, 6, 0, 0);
        body.setLineSpacing(activity.dp(2), 1);
        text.addView(body);
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        parent.addView(row, Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT));
    }

    void advanceIntro() throws Exception {
        step++;
        persist();
        activity.resetScrollOnRender = true;
        activity.render();
    }

    void heading(LinearLayout parent, String title) {
        parent.addView(Ui.text(activity, title, 25, Ui.INK), Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Draws a tappable row that shows state[key] and opens a date picker; end marks the end date,
     * which must fall between start and today.
     */
    void dateRow(LinearLayout parent, String label, String key, int defaultDate, boolean end) throws Exception {
        LinearLayout row = Ui.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(Ui.shape(0xfff6f2fb, 16, activity));
        Ui.pad(row, 16, 20, 16, 20);
        LinearLayout.LayoutParams p = Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = activity.dp(24);
        parent.addView(row, p);
        row.addView(Ui.icon(activity, R.drawable.ic_calendar, 28), Ui.lp(activity, 28, 28));
        LinearLayout texts = Ui.column(activity);
        Ui.pad(texts, 14, 0, 8, 0);
        texts.addView(Ui.text(activity, label, 13, Ui.PURPLE));
        texts.addView(Ui.text(activity, state.has(key) ? Dates.format(state.getInt(key), "d MMM yyyy") : "Select a date", 19, Ui.INK));
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(Ui.text(activity, "›", 24, Ui.PURPLE));
        row.setContentDescription(label);
        activity.click(row, () -> {
            Calendar initial = Dates.calendar(state.optInt(key, defaultDate));
            DatePickerDialog dialog = new DatePickerDialog(activity, (ignored, y, m, d) -> activity.safe(() -> {
                // DatePicker months are zero-based, which matches the month0 argument of Dates.of.
                int value = Dates.of(y, m, d);
                if (value > Dates.today() || end && value < state.getInt("start")) throw new IllegalArgumentException("Choose a date between the period start and today.");
                state.put(key, value);
                // Moving the start past an existing end clears the end, so step 1 has to ask for
                // it again.
                if (!end && state.has("end") && state.getInt("end") < value) state.remove("end");
                persist();
                activity.render();
            }), initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            if (end) {
                // Copies the UTC year, month and day into a cleared calendar in the device zone,
                // so the minimum is midnight of the start day in local time, the same frame as the
                // maximum taken from the current time.
                Calendar min = Calendar.getInstance();
                Calendar start = Dates.calendar(state.getInt("start"));
                min.clear();
                min.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
                dialog.getDatePicker().setMinDate(min.getTimeInMillis());
            }
            dialog.show();
        });
    }

    /**
     * Saves the period first, then the settings; the period length is stored only for a finished
     * period and capped at 30, so start 100 and end 104 give 5.
     */
    void finish() throws Exception {
        activity.store.putPeriod(state.getString("id"), state.getInt("start"),
                state.optBoolean("ongoing") ? null : state.getInt("end"));
        if (!state.optBoolean("ongoing")) activity.store.setting("periodLength", Math.min(30, state.getInt("end") - state.getInt("start") + 1));
        activity.store.setting("cycleLength", state.optInt("cycle", 28));
        activity.store.setting("variableCycles", state.optBoolean("variable"));
        activity.store.setting("automatic", true);
        choices.save();
        activity.store.setting("welcomed", true);
        vault.delete("setup-draft.enc");
        // Set before rendering so that draw shows the completion screen and persist no longer
        // writes the deleted draft.
        saved = true;
        step = 4;
        CalendarWidget.refresh(activity);
        activity.resetScrollOnRender = true;
        activity.render();
        // Runs after rendering and only when reminders were chosen but notifications are off.
        if (!choices.leads.isEmpty() && !Reminders.notificationsEnabled(activity)) ReminderChoices.enable(activity);
    }

    void complete() throws Exception {
        LinearLayout card = activity.card(activity.body);
        ImageView cat = Ui.icon(activity, R.drawable.ic_cat, 76);
        LinearLayout.LayoutParams catParams = Ui.lp(activity, 76, 76);
        catParams.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(cat, catParams);
        heading(card, "Your first petal is planted");
        // Reads the prediction from the store after finish, so it reflects the period and settings
        // just saved.
        CycleEngine.Prediction prediction = activity.store.prediction(Dates.today());
        activity.caption(card, "Next period estimate");
        TextView next = Ui.text(activity, PredictionText.period(prediction), 21, Ui.PURPLE);
        Ui.pad(next, 0, 8, 0, 8);
        card.addView(next);
        activity.row(card, "About this estimate", prediction.irregular ? "A wider window for varying dates" : "A starting estimate that learns with you",
                R.drawable.ic_flower, activity::predictionHelp);
        activity.row(card, "Period reminders", choices.leads.isEmpty() ? "Off · add them any time"
                : Reminders.notificationsEnabled(activity) ? "On · " + choices.time() : "Saved · notification permission needed",
                R.drawable.ic_bell, () -> activity.open("reminders"));
        // Leaves setup for tab 1 with today selected and its month shown.
        activity.fullButton(card, "Explore my calendar", () -> {
            activity.guide = null;
            activity.page = "main";
            activity.pages.clear();
            activity.tab = 1;
            activity.calendarSelected = activity.selected = Dates.today();
            activity.month = Dates.monthStart(activity.selected);
            activity.resetScrollOnRender = true;
            activity.render();
        });
    }
}
