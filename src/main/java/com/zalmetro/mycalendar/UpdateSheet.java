/*
 * Builds the dialogs of the in-app update flow: an offer showing the version, release notes and
 * download size with Download and Later buttons, a waiting dialog with a spinner, and a download
 * progress dialog with a Cancel button. All of them start from one white rounded column (panel),
 * which frame places in a titleless dialog of capped width. Buttons are appended by action after
 * frame has built the dialog, so their handlers can dismiss it. None of the builders shows its
 * dialog; the caller does that.
 */
package com.zalmetro.mycalendar;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

final class UpdateSheet {
    private static LinearLayout panel(Activity activity) {
        LinearLayout box = Ui.column(activity);
        Ui.pad(box, 24, 28, 24, 20);
        box.setBackground(Ui.shape(Color.WHITE, 26, activity));
        return box;
    }

    private static Dialog frame(Activity activity, LinearLayout box) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        // getWindow can return null, in which case the transparent background and the width cap
        // are skipped.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            int max = activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 32);
            // Math.min keeps a side margin on narrow displays, and the fixed cap stops the dialog
            // growing on wide ones.
            dialog.getWindow().setLayout(Math.min(max, Ui.dp(activity, 420)), WRAP_CONTENT);
        }
        return dialog;
    }

    private static void action(Activity activity, LinearLayout box, String text, boolean primary, Runnable click) {
        TextView button = Ui.text(activity, text, 17, primary ? Color.WHITE : Ui.PURPLE);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(Ui.dp(activity, 48));
        Ui.pad(button, 14, 12, 14, 12);
        button.setBackground(Ui.shape(primary ? Ui.PINK : Color.TRANSPARENT, 28, activity));
        LinearLayout.LayoutParams params = Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = Ui.dp(activity, 12);
        box.addView(button, params);
        button.setOnClickListener(v -> click.run());
    }

    static Dialog offer(Activity activity, JSONObject update, Runnable download, Runnable later) {
        LinearLayout box = panel(activity);
        LinearLayout.LayoutParams iconParams = Ui.lp(activity, 48, 48);
        iconParams.bottomMargin = Ui.dp(activity, 20);
        box.addView(Ui.icon(activity, R.drawable.ic_flower, 48), iconParams);

        box.addView(Ui.text(activity, "A NEW UPDATE", 12, Ui.PURPLE));
        TextView title = Ui.bold(activity, "CyclePetal " + update.optString("versionName"), 26, Ui.INK);
        Ui.pad(title, 0, 8, 0, 12);
        box.addView(title);

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        // Removes a leading line beginning with the "CyclePetal " prefix and the blank line after
        // it, so that text doesn't also head the body. Missing notes become an empty body because
        // optString falls back to an empty string.
        String notes = update.optString("notes").replaceFirst("^CyclePetal [^\\n]+\\n\\n", "");
        TextView body = Ui.text(activity, notes, 15, Ui.INK);
        body.setLineSpacing(Ui.dp(activity, 4), 1);
        scroll.addView(body);
        // A 640 dp screen gives 204.8, truncated to 204, which is below the 250 cap. A taller
        // screen hits the cap, and the notes scroll inside it.
        int maxHeight = (int) (activity.getResources().getConfiguration().screenHeightDp * 0.32D);
        box.addView(scroll, Ui.lp(activity, MATCH_PARENT, Math.min(250, maxHeight)));

        // Divides bytes by 1,048,576, so 5,767,168 bytes reads "5.5 MB" and a missing field reads
        // "0.0 MB". Locale.US keeps the decimal point a dot.
        TextView size = Ui.text(activity, String.format(Locale.US, "Download size · %.1f MB",
                update.optLong("bytes") / (1024D * 1024D)), 13, Ui.MUTED);
        Ui.pad(size, 0, 16, 0, 4);
        box.addView(size);

        // The dialog must exist before the buttons are added, because their handlers capture it.
        // The buttons still appear, since box is already its content view.
        Dialog dialog = frame(activity, box);
        action(activity, box, "Download", true, () -> {
            dialog.dismiss();
            download.run();
        });
        action(activity, box, "Later", false, () -> {
            dialog.dismiss();
            later.run();
        });
        // Back press or an outside touch cancels the dialog, which also counts as Later. A
        // button's dismiss() does not fire this listener, so later runs once per choice.
        dialog.setOnCancelListener(now -> later.run());
        return dialog;
    }

    static Dialog busy(Activity activity, String message) {
        LinearLayout box = panel(activity);
        LinearLayout row = Ui.row(activity);
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Ui.PINK));
        row.addView(spinner, Ui.lp(activity, 28, 28));
        TextView text = Ui.text(activity, message + "…", 17, Ui.INK);
        Ui.pad(text, 16, 0, 0, 0);
        // Zero width with weight 1 lets the message fill whatever the spinner leaves and wrap
        // there.
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        box.addView(row);
        Dialog dialog = frame(activity, box);
        // The user cannot close this dialog, so the caller must dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }

    static final class Progress {
        final Dialog dialog;
        final ProgressBar bar;
        final TextView detail;

        Progress(Activity activity, Runnable cancel) {
            LinearLayout box = panel(activity);
            box.addView(Ui.icon(activity, R.drawable.ic_flower, 44));
            TextView title = Ui.bold(activity, "Downloading update", 24, Ui.INK);
            Ui.pad(title, 0, 20, 0, 12);
            box.addView(title);
            detail = Ui.text(activity, "Connecting…", 15, Ui.MUTED);
            box.addView(detail);
            bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setProgressTintList(ColorStateList.valueOf(Ui.PINK));
            bar.setMax(100);
            LinearLayout.LayoutParams params = Ui.lp(activity, MATCH_PARENT, 8);
            params.topMargin = Ui.dp(activity, 22);
            params.bottomMargin = Ui.dp(activity, 12);
            box.addView(bar, params);
            dialog = frame(activity, box);
            // cancel runs before dismissing. Since dismiss() does not trigger the cancel listener,
            // the button runs cancel only once.
            action(activity, box, "Cancel", false, () -> {
                cancel.run();
                dialog.dismiss();
            });
            // An outside touch cannot cancel here; back press still does, and it reaches cancel
            // through the listener below.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(now -> cancel.run());
        }

        /**
         * percent is read against the bar's maximum of 100, and reaching exactly 100 switches the
         * text to the checking message.
         */
        void setProgress(int percent) {
            bar.setProgress(percent);
            detail.setText(percent == 100 ? "Checking the downloaded update…"
                    : percent + "% downloaded");
        }

        void dismiss() {
            dialog.dismiss();
        }

        void show() {
            dialog.show();
        }
    }
}
