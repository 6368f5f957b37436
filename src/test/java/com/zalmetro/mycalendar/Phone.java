package com.zalmetro.mycalendar;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Test helpers that use the app as a person does: start it, find what the screen shows, tap. */
final class Phone {
    private Phone() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A store on the phone's own data, as the app opens it. */
    static Store store() throws Exception { return new Store(app()); }

    static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(1000);
        return controller;
    }

    /** Starts the app for a person who already finished or skipped the setup guide. */
    static MainActivity welcomed() throws Exception {
        store().setting("welcomed", true);
        return launch().get();
    }

    static void idle(long millis) { ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS); }

    static void idle() { ShadowLooper.idleMainLooper(); }

    /** The first view under root whose text or content description equals label. */
    static View find(View root, String label) { return find(root, label, View.class); }

    static <T extends View> T find(View root, String label, Class<T> type) {
        if (type.isInstance(root) && (label.equals(String.valueOf(root.getContentDescription()))
                || root instanceof TextView && label.equals(((TextView) root).getText().toString()))) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), label, type);
            if (found != null) return found;
        }
        return null;
    }

    /** Types into the input field with this label. */
    static void type(View root, String label, String text) {
        EditText field = find(root, label, EditText.class);
        assertNotNull("No field " + label, field);
        field.setText(text);
    }

    static boolean shows(MainActivity a, String label) { return find(a.getWindow().getDecorView(), label) != null; }

    static boolean shows(Dialog d, String label) { return find(d.getWindow().getDecorView(), label) != null; }

    /** Taps the view with this label, or its nearest clickable parent. */
    static void tap(MainActivity a, String label) { tap(a.getWindow().getDecorView(), label); }

    static void taps(MainActivity a, String... labels) { for (String label : labels) tap(a, label); }

    static void tap(View root, String label) {
        View view = find(root, label);
        assertNotNull("No view shows " + label, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /** Sets the open date picker to this day number and taps its OK. */
    static void pickDate(int day) {
        DatePickerDialog picker = (DatePickerDialog) dialog();
        Calendar date = Dates.calendar(day);
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a button or list item in the latest dialog. */
    static void inDialog(String label) {
        AlertDialog dialog = dialog();
        assertNotNull("No dialog is open", dialog);
        ListView list = dialog.getListView();
        for (int i = 0; list != null && i < list.getCount(); i++)
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                idle();
                return;
            }
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
            if (dialog.getButton(which) != null && label.equals(dialog.getButton(which).getText().toString())) {
                dialog.getButton(which).performClick();
                idle();
                return;
            }
        tap(dialog.getWindow().getDecorView(), label);
    }

    /** Taps what shows label, types text into the dialog field of that label and saves. */
    static void enter(MainActivity a, String label, String text) {
        tap(a, label);
        type(dialog().getWindow().getDecorView(), label, text);
        inDialog("Save");
    }

    /** Waits until the backend stand-in, started with the test run, accepts connections. */
    static void backend() throws Exception {
        for (int i = 0; ; i++) try (Socket socket = new Socket("127.0.0.1", 443)) { return; }
        catch (IOException notYet) { if (i > 600) throw notYet; Thread.sleep(100); }
    }

    /** Lets background work post back until no progress dialog (one that cannot be cancelled) shows. */
    static void settle() throws Exception {
        for (int i = 0; i < 600; i++) {
            idle();
            Dialog busy = ShadowDialog.getLatestDialog();
            if (busy == null || !busy.isShowing() || Shadows.shadowOf(busy).isCancelable()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("Still busy");
    }
}
