/*
 * Builds the PIN unlock screen, the app-lock settings screen and the fingerprint prompt, using
 * MainActivity's screen, card and button helpers, with AppLock holding the PIN state. On the
 * unlock screen, the typed PIN is verified on a worker thread and the outcome is posted back to
 * the UI thread, where a match calls unlockApp. Each settings change first goes through
 * authoriseChange, which accepts either the current PIN or a recovery window still open in the
 * activity's pinRecoveryUntil. Both fingerprint paths clear AppLock's failure count before
 * unlocking.
 */
package com.zalmetro.mycalendar;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Holds static helpers only; the private constructor prevents instances.
 */
final class AccessScreen {
    private AccessScreen() {
    }

    /**
     * Adds a label and a single-line masked input to parent and returns the input, so callers can
     * read it or change its input type. With pin true the field takes digits only, shows a dot
     * hint and is capped at 8 characters by the length filter. Otherwise it is a text password
     * field with no length limit.
     */
    static EditText field(MainActivity a, LinearLayout parent, String label, boolean pin) {
        TextView tag = Ui.text(a, label, 13, Ui.PURPLE);
        Ui.pad(tag, 0, 16, 0, 8);
        parent.addView(tag);
        EditText input = new EditText(a);
        input.setSingleLine(true);
        input.setTextSize(18);
        input.setContentDescription(label);
        input.setHint(pin ? "••••" : "");
        input.setInputType(pin ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setBackground(Ui.outline(0xfff8f5fc, 0xffe7deef, 14, a));
        Ui.pad(input, 16, 14, 16, 14);
        if (pin) input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        parent.addView(input, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
        return input;
    }

    /**
     * Adds the centred flower logo, a large bold title and a centred caption to parent, in that
     * order. The lock screens and the account screen share this header.
     */
    static void branding(MainActivity a, LinearLayout parent, String title, String note) {
        ImageView logo = Ui.icon(a, R.drawable.ic_flower, 60);
        LinearLayout.LayoutParams logoParams = Ui.lp(a, 60, 60);
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        logoParams.bottomMargin = a.dp(20);
        parent.addView(logo, logoParams);
        TextView heading = Ui.bold(a, title, 27, Ui.INK);
        heading.setGravity(Gravity.CENTER);
        parent.addView(heading, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
        a.caption(parent, note).setGravity(Gravity.CENTER);
    }

    /**
     * Builds the unlock card in this order: PIN field, an error caption that starts empty, the
     * Unlock button and an optional fingerprint button. A Forgot PIN link goes below the card.
     */
    static void unlock(MainActivity a) throws Exception {
        a.screen("CyclePetal", null, null);
        Ui.pad(a.body, 20, 32, 20, 24);
        LinearLayout card = a.card(a.body);
        Ui.pad(card, 24, 28, 24, 26);
        branding(a, card, "Welcome back", "Unlock your calendar to continue.");
        EditText pin = field(a, card, "Your PIN", true);
        TextView note = a.caption(card, "");
        note.setTextColor(Ui.HOT);
        // Created with an empty action; the real handler is attached below through a.click.
        TextView use = a.button("Unlock", Ui.HOT, Color.WHITE, () -> {
        });
        LinearLayout.LayoutParams lp = Ui.lp(a, MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = a.dp(20);
        card.addView(use, lp);
        a.click(use, () -> {
            // The button stays disabled until the check returns, so repeated taps cannot queue
            // several checks that would each count as a failure.
            use.setEnabled(false);
            String entered = pin.getText().toString();
            // AppLock.check hashes the PIN and writes the vault, so it runs off the UI thread. The
            // text is read before the thread starts because views may only be touched on the UI
            // thread.
            new Thread(() -> {
                try {
                    boolean ok = a.appLock.check(entered);
                    a.runOnUiThread(() -> {
                        // The activity may have closed while the check ran; if so, its views are
                        // left alone.
                        if (a.isDestroyed()) return;
                        use.setEnabled(true);
                        // The field is cleared on both outcomes, so a wrong PIN never stays on
                        // screen.
                        pin.setText("");
                        if (ok) a.safe(a::unlockApp);
                        else note.setText("That PIN didn't match. Try again.");
                    });
                } catch (Exception error) {
                    // check throws instead of returning false while a lockout runs, so the message
                    // shown here can be a wait time such as "Try again in 30 seconds."
                    a.runOnUiThread(() -> {
                        use.setEnabled(true);
                        pin.setText("");
                        note.setText(error.getMessage());
                    });
                }
            }, "calendar-pin").start();
        });
        // Shown only when the user turned fingerprint unlock on and the device currently reports a
        // usable biometric or enrolled fingerprint.
        if (a.appLock.biometric() && AppLock.biometricAvailable(a))
            a.fullButton(card, "Use fingerprint", () -> fingerprint(a, note));
        a.body.addView(a.button("Forgot PIN?", Color.TRANSPARENT, Ui.PURPLE, () -> {
            // Asks the system to confirm the phone's own screen lock; the result returns to the
            // activity under request code 417.
            KeyguardManager keyguard = a.getSystemService(KeyguardManager.class);
            Intent credential = keyguard.createConfirmDeviceCredentialIntent("Unlock CyclePetal", "Confirm your phone's screen lock to recover access.");
            // A null intent means the phone has no secure screen lock, so there is nothing to
            // recover with, and the message lists the alternatives.
            if (credential == null) throw new IllegalArgumentException("Use your configured fingerprint, or restore a saved calendar backup after reinstalling. Your PIN cannot be recovered.");
            a.startActivityForResult(credential, 417);
        }), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Starts a fingerprint check that writes progress and failures into note and unlocks on
     * success. The cancellation signal is stored on the activity so the running request can be
     * reached outside this method.
     */
    static void fingerprint(MainActivity owner, TextView note) {
        owner.biometricCancel = new CancellationSignal();
        // Android 9 and later use the system BiometricPrompt. Older versions fall back to
        // FingerprintManager, and the note text is the only prompt shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The Use PIN button has an empty action, so it only dismisses the prompt; the PIN
            // field stays usable.
            BiometricPrompt.Builder builder = PlatformApi.biometricPromptBuilder(owner)
                    .setTitle("Unlock CyclePetal").setSubtitle("Use your fingerprint to open your calendar")
                    .setNegativeButton("Use PIN", PlatformApi.mainExecutor(owner), (dialog, which) -> {
                    });
            // From Android 11 the prompt is limited to strong biometrics, matching what
            // biometricAvailable checks on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            builder.build().authenticate(owner.biometricCancel, PlatformApi.mainExecutor(owner), new BiometricPrompt.AuthenticationCallback() {
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    // biometricAccepted clears the PIN failure count and lockout before unlocking,
                    // so a fingerprint also ends a running PIN lockout.
                    owner.safe(() -> {
                        owner.appLock.biometricAccepted();
                        owner.unlockApp();
                    });
                }

                public void onAuthenticationError(int code, CharSequence error) {
                    note.setText("You can use your PIN to continue.");
                }

                // An unrecognised finger leaves the prompt running; only the message changes.
                public void onAuthenticationFailed() {
                    note.setText("Fingerprint not recognised. Try again or use your PIN.");
                }
            });
        } else {
            note.setText("Touch your phone's fingerprint sensor.");
            FingerprintManager legacy = owner.getSystemService(FingerprintManager.class);
            // No crypto object, no flags and no handler are passed; the callback writes to note
            // directly.
            legacy.authenticate(null, owner.biometricCancel, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    owner.safe(() -> {
                        owner.appLock.biometricAccepted();
                        owner.unlockApp();
                    });
                }

                @Override
                public void onAuthenticationError(int code, CharSequence error) {
                    note.setText("You can use your PIN to continue.");
                }
            }, null);
        }
    }

    /**
     * Builds the lock settings: a form to set or change the PIN and, while the lock is on, a card
     * for fingerprint unlock, fingerprint enrolment and turning the lock off.
     */
    static void settings(MainActivity a) throws Exception {
        a.screen("App lock", null, null);
        LinearLayout card = a.card(a.body);
        branding(a, card, "Your calendar, protected", "Ask for your PIN after you fully close and reopen CyclePetal. Switching apps keeps this visit unlocked.");
        // The current-PIN field is left out while a recovery window is open, that is, while
        // pinRecoveryUntil is still ahead of the elapsed-realtime clock. authoriseChange then
        // relies on the window instead of a typed PIN.
        EditText current = a.appLock.enabled() && a.pinRecoveryUntil < SystemClock.elapsedRealtime() ? field(a, card, "Current PIN", true) : null;
        EditText next = field(a, card, a.appLock.enabled() ? "New PIN" : "Choose a PIN", true);
        EditText confirm = field(a, card, "Confirm PIN", true);
        a.caption(card, "Use 4 to 8 digits. Your account password and app PIN are separate.");
        a.fullButton(card, a.appLock.enabled() ? "Change PIN" : "Enable app lock", () -> {
            String first = next.getText().toString();
            // A mismatch is rejected before authoriseChange runs, so a typo does not use up a PIN
            // attempt.
            if (!first.equals(confirm.getText().toString()))
                throw new IllegalArgumentException("The two PINs don't match.");
            authoriseChange(a, current);
            a.appLock.setPin(first);
            // Closes any recovery window, so the next change needs the new PIN.
            a.pinRecoveryUntil = 0L;
            a.render();
            Toast.makeText(a, "App lock is on", Toast.LENGTH_SHORT).show();
        });
        if (a.appLock.enabled()) {
            LinearLayout settings = a.card(a.body);
            // Turning the switch on is refused when no usable fingerprint exists. render runs
            // first so the toggle redraws from the stored setting before the error is thrown.
            a.toggle(settings, "Fingerprint unlock", AppLock.biometricAvailable(a) ? "Use your enrolled fingerprint, with PIN as a fallback" : "Add a fingerprint in your phone settings first", a.appLock.biometric(), on -> a.safe(() -> {
                if (on && !AppLock.biometricAvailable(a)) {
                    a.render();
                    throw new IllegalArgumentException("Set up a fingerprint in your phone settings first.");
                }
                a.appLock.setBiometric(on);
                a.render();
            }));
            a.row(settings, "Fingerprint settings", "Manage fingerprints on your phone", R.drawable.ic_care, () -> {
                // Android 11 and later open biometric enrolment limited to strong sensors. Android
                // 9 and 10 use the fingerprint enrolment action, and older versions open the
                // general security settings.
                Intent enroll = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Settings.ACTION_BIOMETRIC_ENROLL : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? "android.settings.FINGERPRINT_ENROLL" : Settings.ACTION_SECURITY_SETTINGS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    enroll.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BiometricManager.Authenticators.BIOMETRIC_STRONG);
                a.startActivity(enroll);
            });
            // The subtitle matches how authoriseChange will decide: by a typed current PIN, or by
            // the open recovery window.
            a.row(settings, "Turn off app lock", current == null ? "Phone screen lock confirmed" : "Enter your current PIN above", R.drawable.ic_care, () -> {
                authoriseChange(a, current);
                a.appLock.disable();
                a.pinRecoveryUntil = 0L;
                a.render();
            });
        }
        // Shown only when the phone has a secure screen lock, which the Forgot PIN path on the
        // unlock screen depends on.
        if (AppLock.phoneCredentialAvailable(a))
            a.caption(a.body, "Forgotten PIN? Your phone's screen lock can recover access from the unlock screen.");
    }

    /**
     * Passes when the lock is off, when the typed current PIN verifies, or when no current field
     * was drawn and the recovery window is still open. current is null only when the form was
     * drawn during a recovery window. If that window lapses before the tap, the screen is
     * re-rendered, now with a Current PIN field, and the change is refused.
     */
    private static void authoriseChange(MainActivity a, EditText current) throws Exception {
        if (!a.appLock.enabled()) return;
        if (current != null) {
            // check counts a wrong PIN towards the lockout and throws while a lockout runs, just
            // as on the unlock screen.
            if (!a.appLock.check(current.getText().toString()))
                throw new IllegalArgumentException("Your current PIN didn't match.");
        } else if (a.pinRecoveryUntil <= SystemClock.elapsedRealtime()) {
            a.render();
            throw new IllegalArgumentException("Your recovery session expired. Enter your current PIN, or confirm your phone screen lock again.");
        }
    }
}
