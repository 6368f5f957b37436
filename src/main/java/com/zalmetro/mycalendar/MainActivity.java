/*
 * Hosts the whole app in one activity: a toolbar, a scrolling body and a tab bar, all redrawn by
 * render() whenever state changes. render picks one screen in a fixed order: the unlock screen,
 * the guide, the account form, the period editor, a named page from the page stack, or one of the
 * four tabs. open and close push and pop page names, and the page, stack, tab and lock flag
 * survive recreation through the saved bundle. Notification intents wait in pendingIntent while
 * the app is locked and are handled once it unlocks. Taps and dialog buttons run through safe,
 * which turns a thrown exception into a toast.
 */
package com.zalmetro.mycalendar;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one activity. It owns the store, lock and cloud, draws every screen into body and keeps the
 * navigation state: the overlays (unlock, guide, account form, period editor), the page stack and
 * the tabs.
 */
public class MainActivity extends Activity {
    /**
     * Lets click handlers and dialog callbacks throw checked exceptions. safe catches them and
     * shows them as a toast.
     */
    interface Action { void run() throws Exception; }
    interface Choice { void chosen(String value) throws Exception; }
    interface Amount { void chosen(double value) throws Exception; }
    /**
     * Unlike the other callbacks this one cannot throw, so each caller wraps its body in safe
     * itself.
     */
    interface Toggle { void changed(boolean on); }

    /**
     * Option lists for the multi-choice fields. The chosen strings are stored as a JSON array on
     * the day.
     */
    static final String[] SYMPTOMS = {"Cramps", "Headache", "Bloating", "Tender breasts", "Backache", "Acne",
            "Tiredness", "Cravings", "Nausea", "Trouble sleeping"};
    static final String[] MOODS = {"Happy", "Relaxed", "Neutral", "Emotional", "Exhausted", "Sad", "Anxious", "Irritable"};
    // Field names match the columns Exports writes.
    static final String[] FIELDS = {"flow", "note", "symptoms", "moods", "energy", "medicine", "breast", "ovulation",
            "cervical", "cervix", "discharge", "weight", "temperature", "water", "sexTimes", "condom", "orgasm"};
    /**
     * Parallel to FIELDS by index: pick and measure take one index for both, so index 11 is the
     * "weight" field labelled "Weight". The two arrays must keep the same order and length.
     */
    static final String[] LABELS = {"Flow", "Note", "Symptoms", "Moods", "Energy", "Medicine", "Breasts", "Ovulation test",
            "Cervical mucus", "Cervix", "Discharge", "Weight", "Temperature", "Water", "Sex", "Condom", "Orgasm"};
    static final String[] GOALS = {"Track my period", "Try to conceive", "Avoid pregnancy"};
    static final String[] LANGUAGES = {"English", "Afrikaans", "isiZulu"};
    /**
     * Request codes for the document picker results handled in onActivityResult.
     */
    static final int BACKUP = 301, RESTORE = 302;

    Store store;
    AppLock appLock;
    Cloud cloud;
    final Handler handler = new Handler(Looper.getMainLooper());
    LinearLayout root, body, tabs;
    ScrollView scroll;
    TextView toolbarTitle, toolbarAction, toolbarBack;
    ImageView toolbarSettings;

    /**
     * "main" means one of the tabs is showing. pages holds the earlier pages, most recent first,
     * for close() to pop.
     */
    String page = "main";
    final ArrayDeque<String> pages = new ArrayDeque<>();
    /**
     * All four days start at today. month is the first day of the month the calendar shows, and
     * editDay is the day the day page edits.
     */
    int tab, selected = Dates.today(), calendarSelected = selected, month = Dates.monthStart(selected), editDay = selected;
    /**
     * resetScrollOnRender is read and cleared by the next render, which then scrolls to the top
     * instead of keeping the old offset.
     */
    boolean resetScrollOnRender, locked;
    /**
     * While one of these overlays is non-null, render draws it instead of the page or tab.
     */
    CycleGuide guide;
    PeriodEditor periodEditor;
    AccountScreen accountScreen;
    /**
     * periodFocusId marks a period to highlight. careTopic is the Self Care topic chip in use.
     */
    String periodFocusId, careTopic = "Comfort";
    /**
     * An elapsedRealtime deadline set after a screen-lock confirmation.
     */
    long pinRecoveryUntil;
    CancellationSignal googleCancel, biometricCancel;
    /**
     * A launch or notification intent held until the lock is passed.
     */
    private Intent pendingIntent;

    @Override
    protected void onCreate(Bundle saved) {
        int theme;
        // Any failure while opening the store, lock or cloud stops the start with an
        // IllegalStateException that carries a readable message.
        try {
            store = new Store(this);
            // The design theme is read first so the matching window theme is set before
            // super.onCreate builds the window.
            Ui.configure(store.settings().optInt("designTheme"));
            setTheme(Ui.dark() ? R.style.AppThemeDark : R.style.AppTheme);
            super.onCreate(saved);
            appLock = new AppLock(this);
            cloud = new Cloud(this, store);
            theme = store.settings().optInt("theme");
        } catch (Exception e) {
            throw new IllegalStateException("Your calendar could not be opened", e);
        }
        // root holds exactly three children: the toolbar, the scroll view and the tab bar.
        // screen() removes any extra views after them.
        root = Ui.column(this);
        LinearLayout bar = Ui.row(this);
        Ui.pad(bar, 4, 6, 8, 6);
        toolbarBack = Ui.text(this, "\u2039", 30, Ui.PURPLE);
        toolbarBack.setGravity(Gravity.CENTER);
        toolbarBack.setContentDescription("Back");
        // The toolbar back arrow goes through onBackPressed, so it follows the same overlay and
        // page order as the system back.
        click(toolbarBack, this::onBackPressed);
        bar.addView(toolbarBack, Ui.lp(this, 44, 48));
        toolbarTitle = Ui.bold(this, "CyclePetal", 20, Ui.INK);
        Ui.pad(toolbarTitle, 12, 0, 8, 0);
        bar.addView(toolbarTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        toolbarAction = Ui.bold(this, "", 15, Ui.PURPLE);
        toolbarAction.setGravity(Gravity.CENTER);
        Ui.pad(toolbarAction, 12, 0, 12, 0);
        bar.addView(toolbarAction, Ui.lp(this, WRAP_CONTENT, 48));
        toolbarSettings = Ui.icon(this, R.drawable.ic_settings, 26);
        toolbarSettings.setContentDescription("Settings");
        toolbarSettings.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        click(toolbarSettings, () -> open("settings"));
        bar.addView(toolbarSettings, Ui.lp(this, 44, 44));
        root.addView(bar, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT));
        scroll = new ScrollView(this);
        body = Ui.column(this);
        scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        tabs = Ui.row(this);
        root.addView(tabs, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
        // A fresh start shows the launch screen, locks the app if a lock is enabled and keeps the
        // launch intent. A recreated activity takes its navigation and lock state from the bundle
        // instead.
        if (saved == null) {
            LaunchScreen.show(this, theme);
            locked = appLock.enabled();
            pendingIntent = getIntent();
        } else {
            page = saved.getString("page", "main");
            pages.addAll(saved.getStringArrayList("pages"));
            tab = saved.getInt("tab");
            locked = saved.getBoolean("locked");
        }
        // While locked, render shows the unlock screen and begin waits until unlockApp.
        safe(() -> { if (locked) render(); else begin(); });
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // pages is saved head first and restored with addAll, which keeps the order. With main,
        // then settings, then reminders opened, the saved list is [settings, main], and close()
        // later pops settings.
        out.putString("page", page);
        out.putStringArrayList("pages", new ArrayList<>(pages));
        out.putInt("tab", tab);
        out.putBoolean("locked", locked);
    }

    // Continues the start once the app is open: the first-run guide or a setup left mid-way, then a
    // waiting notification.
    private void begin() throws Exception {
        // The guide is created when the user has not been welcomed yet or a setup draft was saved.
        // The null check keeps a guide that is already open.
        if (guide == null && (!store.settings().optBoolean("welcomed") || new Vault(this).read("setup-draft.enc") != null))
            guide = new CycleGuide(this);
        // The pending intent is cleared before it is handled, so it runs only once.
        Intent intent = pendingIntent;
        pendingIntent = null;
        if (intent != null) handle(intent);
        else render();
    }

    void unlockApp() throws Exception {
        locked = false;
        // Begins again from the top of the screen once the unlock screen is gone.
        resetScrollOnRender = true;
        begin();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // While locked, a new intent replaces any earlier pending one and is handled by begin
        // after unlock.
        if (locked) pendingIntent = intent;
        else safe(() -> handle(intent));
    }

    // Opens what a reminder or check-in notification asked for.
    private void handle(Intent intent) throws Exception {
        // Only reminder actions get special handling; every other intent just redraws.
        if (!"com.zalmetro.mycalendar.OPEN_REMINDER".equals(intent.getAction())) {
            render();
            return;
        }
        String profile = intent.getStringExtra("profile");
        // Switches profile first when the notification belongs to another one, so the editor and
        // check-in apply to that profile.
        if (profile != null && !profile.equals(store.profile().getString("id"))) select(profile);
        Uri data = intent.getData();
        // Check-in actions carry the id as an extra; their data ends in the answer, not the id.
        int id = intent.hasExtra("notificationId") || data == null ? intent.getIntExtra("notificationId", 0)
                : Integer.parseInt(data.getLastPathSegment());
        // Cancels the notification that was tapped, then resets navigation to the Today tab with
        // an empty page stack.
        getSystemService(NotificationManager.class).cancel(id);
        page = "main";
        pages.clear();
        tab = 0;
        resetScrollOnRender = true;
        String response = intent.getStringExtra("checkInResponse");
        // A "log" notification opens the day editor for its "day" extra, or for today when that
        // extra is missing.
        if (intent.getBooleanExtra("log", false)) edit(intent.getIntExtra("day", Dates.today()));
        else render();
        // The check-in answer is passed on after the screen is drawn.
        if (response != null) PeriodCheckIns.respond(this, intent.getIntExtra("expectedStart", 0),
                intent.getStringExtra("cycleId"), response);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume, alarms are rescheduled and the widget refreshed. A signed-in account
        // syncs in the background and redraws when done.
        safe(() -> {
            Reminders.schedule(this, store);
            CalendarWidget.refresh(this);
            if (cloud.signedIn()) cloud.sync(false, () -> safe(this::render));
            if (!BuildConfig.PLAY_DISTRIBUTION) Updates.startAutomaticChecks(this);
        });
    }

    @Override
    protected void onPause() {
        // Update checks start in onResume and stop here, so they run only while the activity is in
        // the foreground.
        Updates.stopAutomaticChecks(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the cloud and cancels any Google or biometric request still running.
        cloud.close();
        if (googleCancel != null) googleCancel.cancel();
        if (biometricCancel != null) biometricCancel.cancel();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Whatever the user granted, reminders are rescheduled and the screen is redrawn so it
        // reflects the new permission state.
        safe(() -> {
            Reminders.schedule(this, store);
            render();
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        safe(() -> {
            // The recovery window is 5 * 60000 ms after the confirmation. Because it is measured
            // with elapsedRealtime, changing the wall clock does not stretch it.
            if (request == 417 && result == RESULT_OK) {
                // The phone's screen lock stands in for the forgotten PIN for five minutes.
                pinRecoveryUntil = SystemClock.elapsedRealtime() + 5 * 60_000L;
                locked = false;
                open("lock");
            } else if (request == 112) {
                Updates.resume(this);
            } else if (request == BACKUP && result == RESULT_OK && data != null) {
                // Writes the whole store snapshot as JSON indented by 2 spaces in UTF-8. The
                // stream is closed even if the write fails.
                try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    out.write(store.snapshot().toString(2).getBytes(StandardCharsets.UTF_8));
                }
                Toast.makeText(this, "Backup saved", Toast.LENGTH_SHORT).show();
            } else if (request == RESTORE && result == RESULT_OK && data != null) {
                // Reads the chosen file in 8 KB chunks, then parses it. Invalid JSON throws inside
                // safe and shows as a toast, and the store is left as it was.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                }
                store.replace(new JSONObject(bytes.toString("UTF-8")));
                // A restore can change periods and reminders, so alarms, the widget and the screen
                // are all refreshed.
                predictionsChanged();
                Toast.makeText(this, "Calendar restored", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Follows the same order render uses. Locked finishes the app, the guide and editor handle
        // back themselves, the account form is dismissed, a page is popped, and on the main tabs
        // the activity finishes.
        safe(() -> {
            if (locked) finish();
            else if (guide != null) guide.back();
            else if (periodEditor != null) periodEditor.back();
            else if (accountScreen != null) {
                accountScreen = null;
                render();
            } else if (!page.equals("main")) close();
            else finish();
        });
    }

    // ----- drawing -----

    void render() throws Exception {
        JSONObject settings = store.settings();
        // The theme is compared before and after reading the setting. A switch between light and
        // dark recreates the activity, and onCreate then sets the new window theme.
        boolean wasDark = Ui.dark();
        Ui.configure(settings.optInt("designTheme"));
        // The light and dark designs use different window themes, so switching between them
        // rebuilds the activity.
        if (wasDark != Ui.dark()) {
            recreate();
            return;
        }
        L10n.configure(this, settings.optString("language", "English"));
        root.setBackground(Ui.pastel(settings.optInt("theme"), this));
        // The old offset is captured before the body is rebuilt. It is applied in a posted call,
        // so it runs after the new views are in place.
        int scrollY = resetScrollOnRender ? 0 : scroll.getScrollY();
        resetScrollOnRender = false;
        // Precedence runs from the lock down to the tabs. A named page always wins over the tab,
        // and tab 0 or any unknown value shows Today.
        if (locked) AccessScreen.unlock(this);
        else if (guide != null) guide.draw();
        else if (accountScreen != null) accountScreen.draw(this);
        else if (periodEditor != null) periodEditor.draw();
        else if (page.equals("settings")) settingsPage();
        else if (page.equals("reminders")) remindersPage();
        else if (page.equals("profiles")) profilesPage();
        else if (page.equals("partner")) partnerPage();
        else if (page.equals("account")) accountPage();
        else if (page.equals("backup")) backupPage();
        else if (page.equals("reports")) reportsPage();
        else if (page.equals("themes")) DesignThemes.draw(this);
        else if (page.equals("companions")) PetCatalogue.draw(this);
        else if (page.equals("lock")) AccessScreen.settings(this);
        else if (page.equals("day")) dayPage();
        else if (tab == 1) CalendarTab.draw(this);
        else if (tab == 2) careTab();
        else if (tab == 3) analysisTab();
        else {
            screen("Today", null, null);
            Ui.pad(body, 0, 8, 0, 24);
            TodayPanel.draw(this);
        }
        // The tab bar is drawn after the content, so home() sees the state this render just drew.
        tabBar();
        scroll.post(() -> scroll.scrollTo(0, scrollY));
    }

    /**
     * True only on the main tabs, with no overlay or page on top. It decides whether the tab bar
     * and settings icon show.
     */
    private boolean home() {
        return !locked && guide == null && accountScreen == null && periodEditor == null && page.equals("main");
    }

    /**
     * Every screen calls this first. It clears the body, resets the padding and sets the toolbar
     * title, optional action and icons.
     */
    void screen(String title, String actionLabel, Action action) {
        body.removeAllViews();
        Ui.pad(body, 16, 8, 16, 24);
        toolbarTitle.setText(L10n.t(title));
        toolbarTitle.setTextColor(Ui.INK);
        toolbarTitle.setTypeface(Ui.font(this, true, true));
        toolbarAction.setVisibility(actionLabel == null ? View.GONE : View.VISIBLE);
        if (actionLabel != null) {
            toolbarAction.setText(L10n.t(actionLabel));
            click(toolbarAction, action);
        }
        // The back arrow hides on the main tabs and on the lock screen, and the settings icon
        // shows only on the main tabs.
        toolbarBack.setVisibility(home() || locked ? View.GONE : View.VISIBLE);
        toolbarSettings.setVisibility(home() ? View.VISIBLE : View.GONE);
        // Anything the last screen added below the scroll view (the editor's save bar) goes.
        while (root.getChildCount() > 3) root.removeViewAt(3);
    }

    private void tabBar() {
        tabs.removeAllViews();
        tabs.setVisibility(home() ? View.VISIBLE : View.GONE);
        tabs.setBackgroundColor(Ui.SURFACE);
        String[] names = {"Today", "Calendar", "Log today", "Self Care", "Analysis"};
        int[] icons = {R.drawable.ic_flower, R.drawable.ic_calendar, R.drawable.ic_add, R.drawable.ic_care, R.drawable.ic_analysis};
        for (int i = 0; i < names.length; i++) {
            // There are five items but four tabs. The middle item is the log button, so Self Care
            // (i = 3) maps to tab 2 and Analysis (i = 4) to tab 3.
            int target = i < 2 ? i : i - 1;
            LinearLayout item = Ui.column(this);
            item.setGravity(Gravity.CENTER);
            Ui.pad(item, 0, 6, 0, 6);
            // The log button gets a larger icon and no label, and it opens today's editor instead
            // of switching tab.
            item.addView(Ui.icon(this, icons[i], i == 2 ? 34 : 24));
            if (i != 2) item.addView(Ui.text(this, names[i], 11, tab == target ? Ui.HOT : Ui.MUTED));
            item.setContentDescription(names[i]);
            if (i == 2) click(item, () -> edit(Dates.today()));
            else click(item, () -> {
                tab = target;
                resetScrollOnRender = true;
                render();
            });
            tabs.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
    }

    /**
     * When the guide has finished and saved, it is dropped so the new page can show instead of the
     * guide.
     */
    void open(String next) throws Exception {
        // The guide's completion screen leads on to other pages.
        if (guide != null && guide.saved) guide = null;
        // The current page is pushed, so close() returns to it.
        pages.push(page);
        page = next;
        resetScrollOnRender = true;
        render();
    }

    void close() throws Exception {
        // With an empty stack, close falls back to the main tabs.
        page = pages.isEmpty() ? "main" : pages.pop();
        resetScrollOnRender = true;
        render();
    }

    // ----- view helpers -----

    int dp(int value) { return Ui.dp(this, value); }

    /**
     * Every tap runs through safe, so a failing action shows a toast instead of crashing the app.
     */
    void click(View view, Action action) { view.setOnClickListener(ignored -> safe(action)); }

    /**
     * Catches Exception only, logs it, and shows its message, or a generic line when the message
     * is null.
     */
    void safe(Action action) {
        try {
            action.run();
        } catch (Exception error) {
            Log.w("CyclePetal", "Action failed", error);
            Toast.makeText(this, error.getMessage() == null ? "Something went wrong. Please try again." : error.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds a padded card with a 12 dp bottom margin to parent and returns it for the caller to
     * fill.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout card = Ui.column(this);
        card.setBackground(Ui.card(this));
        Ui.pad(card, 18, 16, 18, 16);
        LinearLayout.LayoutParams lp = Ui.lp(this, MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(12);
        parent.addView(card, lp);
        return card;
    }

    void title(LinearLayout parent, String text) {
        TextView title = Ui.bold(this, text, 18, Ui.INK);
        Ui.pad(title, 0, 2, 0, 8);
        parent.addView(title, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT));
    }

    TextView caption(LinearLayout parent, String text) {
        TextView caption = Ui.text(this, text, 14, Ui.MUTED);
        Ui.pad(caption, 0, 4, 0, 4);
        caption.setLineSpacing(dp(2), 1);
        parent.addView(caption, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT));
        return caption;
    }

    /**
     * A background of 0 means no background drawable. Color.TRANSPARENT is 0, so the plain text
     * buttons have none. Height is at least 48 dp.
     */
    TextView button(String text, int background, int textColour, Action action) {
        TextView button = Ui.bold(this, text, 15, textColour);
        button.setGravity(Gravity.CENTER);
        button.setBackground(background == 0 ? null : Ui.shape(background, 24, this));
        Ui.pad(button, 16, 12, 16, 12);
        button.setMinHeight(dp(48));
        click(button, action);
        return button;
    }

    void fullButton(LinearLayout parent, String text, Action action) {
        LinearLayout.LayoutParams lp = Ui.lp(this, MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(14);
        parent.addView(button(text, Ui.HOT, Color.WHITE, action), lp);
    }

    void row(LinearLayout parent, String title, String detail, int icon, Action action) {
        LinearLayout row = Ui.row(this);
        Ui.pad(row, 0, 10, 0, 10);
        row.setMinimumHeight(dp(56));
        row.addView(Ui.icon(this, icon, 26), Ui.lp(this, 26, 26));
        LinearLayout text = Ui.column(this);
        Ui.pad(text, 14, 0, 8, 0);
        text.addView(Ui.text(this, title, 16, Ui.INK));
        if (detail != null) text.addView(Ui.text(this, detail, 13, Ui.MUTED));
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(Ui.text(this, "\u203A", 22, Ui.PURPLE));
        row.setContentDescription(L10n.t(title));
        click(row, action);
        parent.addView(row, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * The listener is attached after setChecked, so setting the starting state does not fire the
     * callback.
     */
    void toggle(LinearLayout parent, String title, String detail, boolean on, Toggle changed) {
        Switch toggle = new Switch(this);
        toggle.setText(L10n.t(title));
        toggle.setTextSize(16);
        toggle.setTextColor(Ui.INK);
        toggle.setMinHeight(dp(52));
        toggle.setChecked(on);
        toggle.setOnCheckedChangeListener((view, checked) -> changed.changed(checked));
        parent.addView(toggle, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT));
        if (detail != null) caption(parent, detail);
    }

    /**
     * When current is not one of the options, indexOf gives -1 and no item starts checked. The
     * dialog is dismissed before the choice is applied.
     */
    void chooseOne(String title, String[] options, String current, Choice chosen) {
        new CalendarDialog(this).setTitle(title)
                .setSingleChoiceItems(options, Arrays.asList(options).indexOf(current), (dialog, which) -> {
                    dialog.dismiss();
                    safe(() -> chosen.chosen(options[which]));
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * A comma is read as a decimal point, so "36,5" gives 36.5. Text that does not parse becomes
     * NaN, and every comparison with NaN is false, so it fails the same range check.
     */
    void numberDialog(String title, double value, double min, double max, boolean decimals, Amount chosen) {
        ask(title, amount(value, decimals), InputType.TYPE_CLASS_NUMBER | (decimals ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0), "Save", text -> {
            double number;
            try {
                number = Double.parseDouble(text.trim().replace(',', '.'));
            } catch (NumberFormatException notNumber) {
                number = Double.NaN;
            }
            // The error is thrown inside the save callback, which safe turns into a toast. With
            // min 34, max 43 and decimals, it reads "Enter a number from 34.0 to 43.0.".
            if (!(number >= min && number <= max)) throw new IllegalArgumentException("Enter a number from "
                    + amount(min, decimals) + " to " + amount(max, decimals) + ".");
            chosen.chosen(number);
        });
    }

    // A dialog asking for one line of text; save gets it when the button is tapped.
    private void ask(String title, String text, int type, String button, Choice save) {
        EditText input = new EditText(this);
        input.setInputType(type);
        input.setText(text);
        input.setContentDescription(title);
        FrameLayout box = new FrameLayout(this);
        Ui.pad(box, 24, 8, 24, 0);
        box.addView(input);
        new CalendarDialog(this).setTitle(title).setView(box)
                .setPositiveButton(button, (dialog, which) -> safe(() -> save.chosen(input.getText().toString())))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Whole-number fields drop the fraction: 2000.0 shows as "2000". Decimal fields keep it, as in
     * "36.5".
     */
    private static String amount(double value, boolean decimals) {
        return decimals ? String.valueOf(value) : String.valueOf((long) value);
    }

    // Ticks the day being edited's list field and saves the choice.
    void chooseMultiple(String title, String field, String[] options) throws Exception {
        // The day is captured when the dialog opens, so Save writes to that day even if editDay
        // changes in the meantime.
        int day = editDay;
        JSONArray stored = store.day(day).optJSONArray(field);
        List<String> values = new ArrayList<>();
        for (int i = 0; stored != null && i < stored.length(); i++) values.add(stored.getString(i));
        boolean[] checked = new boolean[options.length];
        for (int i = 0; i < options.length; i++) checked[i] = values.contains(options[i]);
        new CalendarDialog(this).setTitle(title)
                .setMultiChoiceItems(options, checked, (dialog, which, on) -> checked[which] = on)
                .setPositiveButton("Save", (dialog, which) -> safe(() -> {
                    // Each option is removed and re-added only if checked. Stored values that are
                    // not options are kept, and checked ones move to the end: [Cramps, Custom]
                    // with Cramps unticked and Acne ticked becomes [Custom, Acne].
                    for (int i = 0; i < options.length; i++) {
                        values.remove(options[i]);
                        if (checked[i]) values.add(options[i]);
                    }
                    store.field(day, field, new JSONArray(values));
                    render();
                }))
                .setNegativeButton("Cancel", null).show();
    }

    private void textDialog(String title, int day, String field) throws Exception {
        ask(title, store.day(day).optString(field), InputType.TYPE_CLASS_TEXT, "Save", text -> {
            // The saved text is trimmed, so an all-space note is stored as an empty string and no
            // longer counts as an entry.
            store.field(day, field, text.trim());
            render();
        });
    }

    private void confirm(String title, String message, String yes, Action action) {
        new CalendarDialog(this).setTitle(title).setMessage(message)
                .setPositiveButton(yes, (dialog, which) -> safe(action))
                .setNegativeButton("Cancel", null).show();
    }

    // ----- day records -----

    // Whether the user logged anything on this day; Exports.pdf skips the same values.
    boolean hasEntry(JSONObject day) {
        for (Iterator<String> keys = day.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.startsWith("_") && !key.equals("periodCheckIn") && shown(day.optString(key, ""))) return true;
        }
        return false;
    }

    private static boolean shown(String value) {
        // Compares the string form of each value: an empty string, an empty array, zero and false
        // all count as not logged.
        return !value.isEmpty() && !value.equals("[]") && !value.equals("0") && !value.equals("false");
    }

    /**
     * Lists the logged fields in FIELDS order, one "Label: value" line each, with the labels
     * translated.
     */
    String daySummary(JSONObject day) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < FIELDS.length; i++) {
            if (!shown(day.optString(FIELDS[i], ""))) continue;
            if (lines.length() > 0) lines.append('\n');
            lines.append(L10n.t(LABELS[i])).append(": ").append(value(day, FIELDS[i]));
        }
        return lines.toString();
    }

    private static String value(JSONObject day, String field) throws Exception {
        JSONArray list = day.optJSONArray(field);
        // JSONArray.join quotes each string, so the quotes are removed: ["Cramps","Acne"] becomes
        // "Cramps, Acne".
        if (list != null) return list.join(", ").replace("\"", "");
        if (day.opt(field) instanceof Boolean) return day.optBoolean(field) ? "Yes" : "No";
        // Weight, temperature and water get their units; every other field shows its plain value.
        String unit = field.equals("weight") ? " kg" : field.equals("temperature") ? " \u00b0C" : field.equals("water") ? " ml" : "";
        return day.optString(field) + unit;
    }

    void edit(int day) throws Exception {
        // editDay must be set before open, because the day page reads it while rendering.
        editDay = day;
        open("day");
    }

    private void dayPage() throws Exception {
        int day = editDay;
        screen(Dates.format(day, "EEE, d MMM yyyy"), null, null);
        JSONObject log = store.day(day);
        CycleEngine.Prediction prediction = store.prediction(Dates.today());
        // Uses the predicted period length, so a logged period with no end is still shown as
        // "Period day" for that many days.
        if (CycleEngine.isPeriod(store.periods(), day, prediction.periodLength)) caption(body, "Period day");
        LinearLayout period = card(body);
        title(period, "Period");
        pick(period, log, day, 0, R.drawable.ic_flow, new String[]{"Light", "Medium", "Heavy", "Extreme"});
        pick(period, log, day, 10, R.drawable.ic_flow, new String[]{"None", "Spotting", "White", "Clear", "Yellow", "Brown"});
        LinearLayout feelings = card(body);
        title(feelings, "How you feel");
        row(feelings, "Symptoms", detail(log, "symptoms"), R.drawable.ic_care, () -> chooseMultiple("Symptoms", "symptoms", SYMPTOMS));
        row(feelings, "Moods", detail(log, "moods"), R.drawable.ic_heart, () -> chooseMultiple("Moods", "moods", MOODS));
        pick(feelings, log, day, 4, R.drawable.ic_sun, new String[]{"Low", "Medium", "High"});
        pick(feelings, log, day, 6, R.drawable.ic_care, new String[]{"Normal", "Tender", "Swollen", "Sore"});
        row(feelings, "Note", detail(log, "note"), R.drawable.ic_note, () -> textDialog("Note", day, "note"));
        row(feelings, "Medicine", detail(log, "medicine"), R.drawable.ic_medicine, () -> textDialog("Medicine", day, "medicine"));
        // This local body card shadows the field, so the later cards name this.body explicitly.
        LinearLayout body = card(this.body);
        title(body, "Body");
        pick(body, log, day, 7, R.drawable.ic_flower, new String[]{"Negative", "Positive"});
        pick(body, log, day, 8, R.drawable.ic_water, new String[]{"Dry", "Sticky", "Creamy", "Watery", "Egg white"});
        pick(body, log, day, 9, R.drawable.ic_flower, new String[]{"Low", "Medium", "High"});
        measure(body, log, day, 11, R.drawable.ic_weight, 20, 300, true);
        measure(body, log, day, 12, R.drawable.ic_temperature, 34, 43, true);
        measure(body, log, day, 13, R.drawable.ic_water, 0, 10000, false);
        LinearLayout sex = card(this.body);
        title(sex, "Sex life");
        measure(sex, log, day, 14, R.drawable.ic_heart, 0, 20, false);
        // Condom and orgasm are yes/no switches stored as booleans.
        for (int index : new int[]{15, 16}) {
            String field = FIELDS[index];
            toggle(sex, LABELS[index], null, log.optBoolean(field), on -> safe(() -> {
                store.field(day, field, on);
                render();
            }));
        }
    }

    private String detail(JSONObject log, String field) throws Exception {
        // Fields with nothing logged show "Add" as the row detail.
        return shown(log.optString(field, "")) ? value(log, field) : "Add";
    }

    private void pick(LinearLayout parent, JSONObject log, int day, int index, int icon, String[] options) throws Exception {
        String field = FIELDS[index];
        // The stored value is passed as current, so its option is preselected in the dialog.
        row(parent, LABELS[index], detail(log, field), icon, () -> chooseOne(LABELS[index], options, log.optString(field), value -> {
            store.field(day, field, value);
            render();
        }));
    }

    private void measure(LinearLayout parent, JSONObject log, int day, int index, int icon, double min, double max, boolean decimals)
            throws Exception {
        String field = FIELDS[index];
        String title = LABELS[index] + (index == 11 ? " (kg)" : index == 12 ? " (\u00b0C)" : index == 13 ? " (ml)" : "");
        // An empty field opens at the range minimum, so temperature starts at 34 and water at 0.
        row(parent, LABELS[index], detail(log, field), icon, () -> numberDialog(title, log.optDouble(field, min), min, max, decimals,
                value -> {
                    // Decimal fields store a double. The others are truncated to an int before
                    // saving, so water stays a whole number of ml.
                    if (decimals) store.field(day, field, value);
                    else store.field(day, field, (int) value);
                    render();
                }));
    }

    void changeWater(int ml) throws Exception {
        int today = Dates.today();
        // The total never goes below zero: 200 ml with -300 added gives 0.
        store.field(today, "water", Math.max(0, store.day(today).optInt("water") + ml));
        render();
    }

    void waterDialog() throws Exception {
        JSONObject settings = store.settings();
        // The goal defaults to 2000 ml in the range 250 to 10000, and the cup to 300 ml in the
        // range 50 to 2000.
        int goal = settings.optInt("waterGoal", 2000), cup = settings.optInt("cupSize", 300);
        new CalendarDialog(this).setTitle("Drink water")
                .setItems(new String[]{"Daily goal \u00b7 " + goal + " ml", "Cup size \u00b7 " + cup + " ml"}, (dialog, which) -> {
                    String key = which == 0 ? "waterGoal" : "cupSize";
                    numberDialog(which == 0 ? "Daily goal (ml)" : "Cup size (ml)", which == 0 ? goal : cup, which == 0 ? 250 : 50,
                            which == 0 ? 10000 : 2000, false, value -> {
                                store.setting(key, (int) value);
                                render();
                            });
                })
                .setNegativeButton("Close", null).show();
    }

    // ----- cycle actions -----

    TodaySummary summary() throws Exception {
        int today = Dates.today();
        // Without a saved due date, today + 280 days is used.
        return TodaySummary.create(store.periods(), store.prediction(today), today,
                store.settings().optBoolean("pregnancy"), store.settings().optInt("dueDate", today + 280));
    }

    void onboarding() throws Exception {
        // A new guide replaces any open one, and its draw takes over the next render.
        guide = new CycleGuide(this);
        resetScrollOnRender = true;
        render();
    }

    void openPeriodSession(String id, int start, Integer end, boolean editingEnd) throws Exception {
        // The editor must exist before open, because render draws it ahead of the page. The
        // "period" page name is only a marker so close() can pop back.
        periodEditor = new PeriodEditor(this, id, start, end, editingEnd);
        open("period");
    }

    void periodDialog(String id, int start, Integer end) throws Exception {
        // An existing period goes straight to the editor. A new one is offered a quick save of its
        // start with no end, or the full editor.
        if (id != null) {
            openPeriodSession(id, start, end, false);
            return;
        }
        new CalendarDialog(this).setTitle("Log a period")
                .setMessage("Did your period start on " + Dates.format(start, "EEEE, d MMM") + "?")
                .setPositiveButton("Save start", (dialog, which) -> safe(() -> {
                    store.putPeriod(null, start, null);
                    predictionsChanged();
                    Toast.makeText(this, "Period saved", Toast.LENGTH_SHORT).show();
                }))
                .setNeutralButton("Choose dates", (dialog, which) -> safe(() -> openPeriodSession(null, start, null, false)))
                .setNegativeButton("Cancel", null).show();
    }

    // After a change that moves predictions: alarms, the widget and the screen follow.
    void predictionsChanged() throws Exception {
        // Every change that can move predictions ends here: alarms, the widget and the screen are
        // refreshed together.
        Reminders.schedule(this, store);
        CalendarWidget.refresh(this);
        render();
    }

    void predictionHelp() throws Exception {
        CycleEngine.Prediction prediction = store.prediction(Dates.today());
        LinearLayout box = Ui.column(this);
        Ui.pad(box, 24, 8, 24, 8);
        // The start window is shown only for a valid prediction; the basis text always is.
        if (prediction.valid) caption(box, "Possible start \u00b7 " + PredictionText.window(prediction));
        caption(box, PredictionText.basis(prediction));
        new CalendarDialog(this).setTitle("About this estimate").setView(box).setPositiveButton("Got it", null).show();
    }

    void pregnancyDialog() throws Exception {
        JSONObject settings = store.settings();
        // When pregnancy tracking is off, the picker opens directly and choosing a date turns
        // tracking on.
        if (!settings.optBoolean("pregnancy")) {
            dueDate();
            return;
        }
        new CalendarDialog(this).setTitle("Pregnancy")
                .setMessage("Due " + Dates.format(settings.optInt("dueDate", Dates.today()), "d MMM yyyy"))
                .setPositiveButton("Change due date", (dialog, which) -> safe(this::dueDate))
                .setNegativeButton("Stop pregnancy tracking", (dialog, which) -> safe(() -> {
                    store.setting("pregnancy", false);
                    predictionsChanged();
                }))
                .setNeutralButton("Close", null).show();
    }

    private void dueDate() throws Exception {
        Calendar due = Dates.calendar(store.settings().optInt("dueDate", Dates.today() + 280));
        // The due date is saved before the pregnancy flag, so the prediction change sees both.
        DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, day) -> safe(() -> {
            store.setting("dueDate", Dates.of(year, month, day));
            store.setting("pregnancy", true);
            predictionsChanged();
        }), due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        picker.setTitle(L10n.t("Your due date"));
        picker.show();
    }

    void petDialog() throws Exception { open("companions"); }

    // ----- tabs -----

    private void careTab() throws Exception {
        screen("Self Care", null, null);
        LinearLayout exercises = card(body);
        title(exercises, "Take a moment");
        row(exercises, "Kegel exercises", "Five minutes, squeeze and relax", R.drawable.ic_care, () -> CareSession.show(this, true));
        row(exercises, "Rest & breathe", "Five minutes of slow breathing", R.drawable.ic_sun, () -> CareSession.show(this, false));
        LinearLayout sounds = card(body);
        title(sounds, "Sounds");
        for (String sound : CareSession.SOUNDS)
            row(sounds, sound, null, R.drawable.ic_note, () -> CareSession.sound(this, sound));
        LinearLayout topics = Ui.row(this);
        for (String topic : new String[]{"Comfort", "Food", "Pregnancy plans"}) {
            // The chip for the current topic is highlighted, and tapping another chip redraws with
            // its tips below.
            TextView chip = button(topic, topic.equals(careTopic) ? Ui.HOT : Ui.SOFT, topic.equals(careTopic) ? Color.WHITE : Ui.PURPLE, () -> {
                careTopic = topic;
                render();
            });
            chip.setTextSize(13);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            lp.setMargins(dp(2), 0, dp(2), dp(12));
            topics.addView(chip, lp);
        }
        body.addView(topics, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT));
        // Tips come from the same source as the Today care note, filtered by the chosen topic.
        for (CompanionAdvice.Tip tip : CompanionCare.tips(this, careTopic)) {
            LinearLayout card = card(body);
            title(card, tip.title);
            caption(card, tip.text);
            CompanionCare.details(this, card, tip);
        }
        caption(body, "Sources checked " + CompanionAdvice.CHECKED + ". This advice does not replace a clinician.");
    }

    private void analysisTab() throws Exception {
        screen("Analysis", null, null);
        JSONObject settings = store.settings();
        List<CycleEngine.Period> periods = store.periods();
        CycleEngine.Prediction prediction = store.prediction(Dates.today());
        LinearLayout cycle = card(body);
        title(cycle, "Your cycle");
        row(cycle, "Average cycle", CycleEngine.averageCycle(periods, settings.optInt("cycleLength", 28)) + " days",
                R.drawable.ic_calendar, this::predictionHelp);
        row(cycle, "Average period", CycleEngine.averagePeriod(periods, settings.optInt("periodLength", 4)) + " days",
                R.drawable.ic_flow, this::predictionHelp);
        if (prediction.valid) caption(cycle, "Possible start \u00b7 " + PredictionText.window(prediction));
        caption(cycle, prediction.irregular ? "Your cycles vary" : "Your cycles look regular");
        caption(cycle, PredictionText.basis(prediction));
        LinearLayout history = card(body);
        title(history, "Period history");
        if (periods.isEmpty()) caption(history, "No periods logged yet");
        // Lists periods from the last in the store's list to the first. A period with no end shows
        // as ongoing.
        for (int i = periods.size() - 1; i >= 0; i--) {
            CycleEngine.Period period = periods.get(i);
            // Length counts both ends: start 10 and end 14 give 5 days.
            String length = period.end == null ? "Ongoing" : (period.end - period.start + 1) + " days";
            row(history, Dates.format(period.start, "d MMM yyyy") + " \u2013 " + (period.end == null ? "Ongoing" : Dates.format(period.end, "d MMM yyyy")),
                    (period.id.equals(periodFocusId) ? "Just saved \u00b7 " : "") + length, R.drawable.ic_flow,
                    () -> openPeriodSession(period.id, period.start, period.end, false));
        }
        chart("Weight (kg)", "weight", "kg");
        chart("Temperature (\u00b0C)", "temperature", "\u00b0C");
    }

    private void chart(String title, String field, String unit) throws Exception {
        LinearLayout card = card(body);
        title(card, title);
        JSONObject days = store.profile().getJSONObject("days");
        List<Double> data = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Days without the field read as 0 and, like any value of 0 or below, are left out of the
        // chart.
        for (String key : Exports.keys(days)) {
            double value = days.getJSONObject(key).optDouble(field, 0);
            if (value <= 0) continue;
            data.add(value);
            labels.add(Dates.format(Dates.parse(key), "d MMM"));
        }
        ChartView chart = new ChartView(this, data, labels, unit);
        chart.setTag("chart-" + field);
        card.addView(chart, Ui.lp(this, MATCH_PARENT, 180));
    }

    // ----- pages -----

    private void settingsPage() throws Exception {
        screen("Settings", null, null);
        JSONObject settings = store.settings();
        LinearLayout prediction = card(body);
        title(prediction, "Prediction settings");
        // Default, minimum and maximum in days. These values feed the predictions, so saving them
        // reschedules.
        setting(prediction, "Cycle length", "cycleLength", 28, 15, 90);
        setting(prediction, "Period length", "periodLength", 4, 1, 30);
        setting(prediction, "Luteal phase", "lutealLength", 14, 5, 25);
        flag(prediction, "Automatic predictions", "Learn from the periods you log", "automatic", true);
        flag(prediction, "My cycle dates vary", "Show a wider possible-start window", "variableCycles", false);
        LinearLayout you = card(body);
        row(you, "Pregnancy", settings.optBoolean("pregnancy") ? "Due " + Dates.format(settings.optInt("dueDate"), "d MMM yyyy") : "Off",
                R.drawable.ic_heart, this::pregnancyDialog);
        row(you, "My goal", settings.optString("goal", GOALS[0]), R.drawable.ic_flower, () ->
                chooseOne("My goal", GOALS, settings.optString("goal", GOALS[0]), value -> {
                    store.setting("goal", value);
                    render();
                }));
        flag(you, "Week starts on Monday", null, "monday", false);
        row(you, "Language options", settings.optString("language", LANGUAGES[0]), R.drawable.ic_note, () ->
                chooseOne("Language options", LANGUAGES, settings.optString("language", LANGUAGES[0]), value -> {
                    store.setting("language", value);
                    render();
                }));
        LinearLayout more = card(body);
        row(more, "Reminders", null, R.drawable.ic_bell, () -> open("reminders"));
        row(more, "Theme", null, R.drawable.ic_flower, () -> open("themes"));
        row(more, "Companions", null, R.drawable.ic_cat, () -> open("companions"));
        row(more, "App lock", appLock.enabled() ? "On" : "Off", R.drawable.ic_settings, () -> open("lock"));
        row(more, "Account", cloud.signedIn() ? cloud.email() : "Sign in to sync", R.drawable.ic_heart, this::account);
        row(more, "Profiles", store.profile().getString("name"), R.drawable.ic_flower, () -> open("profiles"));
        row(more, "Backup & Restore", null, R.drawable.ic_note, () -> open("backup"));
        row(more, "Reports", null, R.drawable.ic_analysis, () -> open("reports"));
        if (!BuildConfig.PLAY_DISTRIBUTION)
            row(more, "Check for updates", "Version " + BuildConfig.VERSION_NAME, R.drawable.ic_settings, () -> Updates.check(this, true));
    }

    /**
     * The dialog opens at the current value and saves it as an int.
     */
    private void setting(LinearLayout parent, String title, String key, int fallback, int min, int max) throws Exception {
        int value = store.settings().optInt(key, fallback);
        row(parent, title, value + " days", R.drawable.ic_calendar, () -> numberDialog(title, value, min, max, false, chosen -> {
            store.setting(key, (int) chosen);
            predictionsChanged();
        }));
    }

    private void flag(LinearLayout parent, String title, String detail, String key, boolean fallback) throws Exception {
        // Every flag saves and refreshes predictions, including flags such as the week start that
        // only change the display.
        toggle(parent, title, detail, store.settings().optBoolean(key, fallback), on -> safe(() -> {
            store.setting(key, on);
            predictionsChanged();
        }));
    }

    /**
     * A signed-in user gets the account page. Otherwise the sign-in form opens as an overlay, not
     * a page, so back dismisses it.
     */
    private void account() throws Exception {
        if (cloud.signedIn()) open("account");
        else {
            accountScreen = new AccountScreen();
            resetScrollOnRender = true;
            render();
        }
    }

    private void remindersPage() throws Exception {
        screen("Reminders", null, null);
        LinearLayout period = card(body);
        title(period, "Period reminders");
        ReminderChoices choices = new ReminderChoices(this);
        choices.load();
        choices.draw(period, () -> safe(choices::save));
        LinearLayout status = card(body);
        title(status, "On this phone");
        ReminderChoices.status(this, status);
        PeriodCheckIns.settings(this, card(body));
        LinearLayout others = card(body);
        title(others, "Ovulation & personal reminders");
        JSONArray reminders = store.profile().getJSONArray("reminders");
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject reminder = reminders.getJSONObject(i);
            // Deleted reminders and Period reminders are skipped, because the period choices above
            // cover the latter.
            if (reminder.optBoolean("_deleted") || reminder.optString("type").equals("Period")) continue;
            // Times show as two-digit hours and minutes, with 9 as the default hour.
            String when = String.format(java.util.Locale.getDefault(), "%02d:%02d", reminder.optInt("hour", 9), reminder.optInt("minute"));
            String detail = reminder.optString("type").equals("Ovulation")
                    ? when + " \u00b7 " + reminder.optInt("daysBefore") + " days before ovulation"
                    : when + " \u00b7 every " + reminder.optInt("intervalDays", 1) + " days"
                    + (reminder.optInt("activeDays") > 0 ? " \u00b7 " + reminder.optInt("activeDays") + " on, " + reminder.optInt("pauseDays") + " off" : "");
            toggle(others, reminder.optString("title", reminder.optString("type")), detail, reminder.optBoolean("enabled", true), on -> safe(() -> {
                // The switch changes the loaded reminder object in place and saves it.
                store.reminder(reminder.put("enabled", on));
                predictionsChanged();
            }));
            TextView delete = button("Delete reminder", Color.TRANSPARENT, Ui.PURPLE, () -> confirm("Delete this reminder?", reminder.optString("title"), "Delete", () -> {
                // Deletion marks the reminder with _deleted instead of removing it, which is why
                // the list above filters on that flag.
                store.reminder(reminder.put("_deleted", true));
                predictionsChanged();
            }));
            delete.setContentDescription("Delete " + reminder.optString("title"));
            others.addView(delete, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT));
        }
        fullButton(others, "Add reminder", () -> chooseOne("Reminder type", new String[]{"Ovulation", "Personal"}, "", this::addReminder));
    }

    private void addReminder(String type) {
        boolean personal = type.equals("Personal");
        LinearLayout form = Ui.column(this);
        Ui.pad(form, 24, 0, 24, 8);
        EditText title = AccessScreen.field(this, form, "Title", false);
        title.setInputType(InputType.TYPE_CLASS_TEXT);
        if (!personal) title.setText(L10n.t("Ovulation"));
        EditText every = numberField(form, personal ? "Every N days" : "Days before ovulation", personal ? "1" : "0");
        EditText active = personal ? numberField(form, "Active days (optional)", "") : null;
        EditText pause = personal ? numberField(form, "Pause days (optional)", "") : null;
        new CalendarDialog(this).setTitle(type + " reminder").setView(form)
                .setPositiveButton("Choose time", (dialog, which) -> safe(() -> {
                    String name = title.getText().toString().trim();
                    if (name.isEmpty()) throw new IllegalArgumentException("Enter a title for the reminder");
                    JSONObject reminder = new JSONObject().put("type", type).put("title", name).put("enabled", true).put("weekdays", 127);
                    if (personal) {
                        // The interval is at least 1 day and the start day is today.
                        reminder.put("intervalDays", Math.max(1, whole(every))).put("startDay", Dates.today());
                        // An active and pause cycle is saved only when both numbers are above
                        // zero.
                        if (whole(active) > 0 && whole(pause) > 0)
                            reminder.put("activeDays", whole(active)).put("pauseDays", whole(pause));
                    } else reminder.put("daysBefore", Math.min(30, whole(every)));
                    // The reminder is saved only after a time is picked. The picker opens at 09:00
                    // in 24-hour format.
                    new TimePickerDialog(this, (view, hour, minute) -> safe(() -> {
                        store.reminder(reminder.put("hour", hour).put("minute", minute));
                        predictionsChanged();
                    }), 9, 0, true).show();
                }))
                .setNegativeButton("Cancel", null).show();
    }

    private EditText numberField(LinearLayout form, String label, String value) {
        EditText field = AccessScreen.field(this, form, label, false);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setText(value);
        return field;
    }

    /**
     * An empty field reads as 0. Other text that does not parse throws, and safe shows that as a
     * toast.
     */
    private static int whole(EditText field) {
        String text = field.getText().toString().trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    private void profilesPage() throws Exception {
        screen("Profiles", null, null);
        LinearLayout card = card(body);
        String active = store.profile().getString("id");
        List<JSONObject> profiles = store.profiles();
        for (JSONObject profile : profiles) {
            String id = profile.getString("id"), name = profile.getString("name");
            row(card, name, id.equals(active) ? "Current profile" : "Tap to switch", R.drawable.ic_flower, () -> select(id));
            // Delete buttons appear only when there is more than one profile.
            if (profiles.size() > 1) {
                TextView delete = button("Delete", Color.TRANSPARENT, Ui.PURPLE, () -> confirm("Delete " + name + "?",
                        "Its dates and notes are removed from this phone.", "Delete", () -> {
                            store.removeProfile(id);
                            predictionsChanged();
                        }));
                delete.setContentDescription("Delete " + name);
                card.addView(delete, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT));
            }
        }
        fullButton(card, "New profile", () -> ask("New profile", "", InputType.TYPE_CLASS_TEXT, "Save", name -> {
            store.addProfile(name);
            // When signed in, the cloud binding is refreshed after the new profile is added.
            if (cloud.signedIn()) cloud.bindSelected();
            predictionsChanged();
        }));
    }

    void select(String id) throws Exception {
        // Switching profile rebinds the cloud and refreshes alarms, widget and screen for the new
        // profile.
        store.select(id);
        if (cloud.signedIn()) cloud.bindSelected();
        predictionsChanged();
    }

    private void partnerPage() throws Exception {
        screen("Invite my partner", null, null);
        LinearLayout card = card(body);
        title(card, "Share your cycle privately");
        caption(card, "Your partner gets a private link to follow " + store.profile().getString("name") + "'s cycle updates.");
        // Invites need an account; signed out, only a sign-in button is offered.
        if (!cloud.signedIn()) {
            caption(card, "Sign in first, so your invite can reach your partner.");
            fullButton(card, "Sign in", this::account);
            return;
        }
        // Runs the invite call as a cloud task for the current profile, then shares the returned
        // url as text.
        fullButton(card, "Create invite link", () -> cloud.task("Creating your invite",
                () -> cloud.rpc("mc_partner_invite", new JSONObject().put("profile", store.profile().getString("id"))),
                invite -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "Follow my CyclePetal calendar: " + invite.getString("url")), "Share invite"))));
    }

    private void accountPage() throws Exception {
        screen("Your account", null, null);
        LinearLayout card = card(body);
        if (!cloud.signedIn()) {
            caption(card, "You're signed out. Your calendar stays on this phone.");
            fullButton(card, "Sign in", this::account);
            return;
        }
        title(card, "Signed in");
        caption(card, cloud.email());
        fullButton(card, "Sync now", () -> cloud.sync(true, () -> safe(this::render)));
        row(card, "Sign out", null, R.drawable.ic_settings, () -> cloud.task("Signing out", () -> {
            // Signs out inside a task that returns an empty result, then closes the account page.
            cloud.signOut();
            return new JSONObject();
        }, done -> close()));
        LinearLayout google = card(body);
        title(google, "Google sign-in");
        // Without a Google session the user can link Google; with one they can add a password,
        // which still goes through Google.
        if (!cloud.googleSession())
            row(google, "Connect Google", "Sign in with Google next time", R.drawable.google_mark, () -> GoogleAuth.begin(this, "link", null));
        else row(google, "Set a password", "Also sign in with your email", R.drawable.ic_settings, () ->
                ask("Set a password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "Continue with Google",
                        password -> GoogleAuth.begin(this, "password", password)));
        row(google, "Delete online account", "Your calendar on this phone is kept", R.drawable.ic_settings, () ->
                confirm("Delete your online account?", "Confirm with Google. Synced copies are removed.", "Delete",
                        () -> GoogleAuth.begin(this, "delete", null)));
    }

    void authenticate(String email, String password, boolean register) {
        // The email is trimmed but the password is used as typed. The exception is thrown to the
        // caller, not caught here.
        if (email.trim().isEmpty() || password.isEmpty()) throw new IllegalArgumentException("Enter your email and password.");
        cloud.task(register ? "Creating your account" : "Signing in", () -> cloud.authenticate(email.trim(), password, register),
                session -> afterAuthentication());
    }

    void afterAuthentication() throws Exception {
        // The overlay closes and data without an owner is bound to the account. A full sync then
        // starts, and the screen is redrawn now and again when the sync finishes.
        accountScreen = null;
        cloud.bindUnowned();
        cloud.sync(true, () -> safe(this::render));
        render();
    }

    void recoveryDialog() {
        // Prefills the email from the open sign-in form, if there is one.
        ask("Reset your password", accountScreen == null ? "" : accountScreen.email,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "Send link", typed -> {
                    String email = typed.trim();
                    if (email.isEmpty()) throw new IllegalArgumentException("Enter your email.");
                    cloud.task("Sending a reset link", () -> cloud.publicRpc("mc_password_recovery", new JSONObject().put("email", email)),
                            done -> new CalendarDialog(this).setTitle("Check your email")
                                    .setMessage("If an account exists for " + email + ", we sent a link to reset its password.")
                                    .setPositiveButton("OK", null).show());
                });
    }

    private void backupPage() throws Exception {
        screen("Backup & Restore", null, null);
        LinearLayout card = card(body);
        title(card, "Your calendar file");
        caption(card, "Save every profile, day and reminder to a file you keep, and restore it on any phone.");
        // The suggested file name holds today's date key.
        fullButton(card, "Back up", () -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "CyclePetal-" + Dates.key(Dates.today()) + ".json"), BACKUP));
        fullButton(card, "Restore", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), RESTORE));
        LinearLayout danger = card(body);
        row(danger, "Delete all data", "Remove every profile from this phone", R.drawable.ic_settings, () ->
                confirm("Delete all data?", "Every profile, day and reminder on this phone is removed. This can't be undone.", "Delete", () -> {
                    // After clearing, the page stack is emptied, so the redraw lands on the main
                    // tabs.
                    store.clear();
                    page = "main";
                    pages.clear();
                    predictionsChanged();
                }));
    }

    private void reportsPage() throws Exception {
        screen("Reports", null, null);
        LinearLayout card = card(body);
        title(card, "Share your records");
        caption(card, "Make a file of your logs and periods to keep or to show a clinician.");
        // Each row builds its file when tapped and hands it to the share sheet.
        row(card, "Spreadsheet (CSV)", "Every daily log and period", R.drawable.ic_note, () -> share(Exports.csv(this, store), "text/csv"));
        row(card, "Report (PDF)", "A readable calendar report", R.drawable.ic_analysis, () -> share(Exports.pdf(this, store), "application/pdf"));
    }

    private void share(File file, String type) {
        // The file goes out through ShareProvider's uri, with read permission granted to the app
        // that receives it.
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, ShareProvider.uri(this, file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, L10n.t("Share")));
    }
}
