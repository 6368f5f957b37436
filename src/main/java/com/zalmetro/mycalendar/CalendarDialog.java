/*
 * Alert dialog builder that picks the dark or light Material alert theme from Ui.dark(). Every
 * title, message, button label and list item is passed through L10n.t before the standard builder
 * receives it, so callers can pass untranslated strings.
 */
package com.zalmetro.mycalendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

final class CalendarDialog extends AlertDialog.Builder {
    CalendarDialog(Context context) {
        super(context, Ui.dark()
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        // A null title or message reaches L10n.t as null instead of having toString called on it.
        return super.setTitle(L10n.t(title == null ? null : title.toString()));
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        return super.setMessage(L10n.t(message == null ? null : message.toString()));
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setPositiveButton(L10n.t(text.toString()), listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setNegativeButton(L10n.t(text.toString()), listener);
    }

    @Override
    public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setNeutralButton(L10n.t(text.toString()), listener);
    }

    /**
     * Returns a new array of the same length with each entry translated; the input array is left
     * unchanged. Entries must be non-null, since each is converted with toString.
     */
    static CharSequence[] translated(CharSequence[] values) {
        CharSequence[] out = new CharSequence[values.length];
        for (int index = 0; index < values.length; index++)
            out[index] = L10n.t(values[index].toString());
        return out;
    }

    @Override
    public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        return super.setItems(translated(items), listener);
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checked, DialogInterface.OnClickListener listener) {
        return super.setSingleChoiceItems(translated(items), checked, listener);
    }

    @Override
    public AlertDialog.Builder setMultiChoiceItems(CharSequence[] items, boolean[] checked, DialogInterface.OnMultiChoiceClickListener listener) {
        return super.setMultiChoiceItems(translated(items), checked, listener);
    }
}
