/*
 * Draws the sign-in and registration screen and keeps what the user typed across re-renders. draw
 * rebuilds every view from the register, email and password fields, and text watchers copy each
 * edit back into those fields, so the next render shows the same values. The submit button hands
 * the stored email and password to the activity's authenticate. Google sign-in goes to GoogleAuth
 * and password recovery to the activity's recoveryDialog.
 */
package com.zalmetro.mycalendar;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AccountScreen {
    /**
     * Chooses between the create-account and sign-in versions of each label and action; the switch
     * button flips it.
     */
    boolean register;

    String email = "";

    /**
     * Cleared when the mode is switched, while email is kept.
     */
    String password = "";

    void draw(MainActivity controller) throws Exception {
        controller.screen("Your account", null, null);
        Ui.pad(controller.body, 20, 18, 20, 24);
        LinearLayout card = controller.card(controller.body);
        Ui.pad(card, 24, 28, 24, 24);
        AccessScreen.branding(controller, card, register ? "Create your account" : "Welcome back", "Keep your calendar in sync across your devices.");
        // A row styled as an outlined pill that holds the Google mark and label; tapping it starts
        // GoogleAuth in login mode with a null third argument.
        LinearLayout google = Ui.row(controller);
        google.setGravity(Gravity.CENTER);
        Ui.pad(google, 12, 0, 12, 0);
        google.setBackground(Ui.outline(Color.WHITE, 0xff747775, 25, controller));
        google.addView(Ui.icon(controller, R.drawable.google_mark, 20));
        TextView googleLabel = Ui.bold(controller, "Continue with Google", 14, 0xff1f1f1f);
        Ui.pad(googleLabel, 10, 0, 0, 0);
        google.addView(googleLabel);
        google.setContentDescription("Continue with Google");
        LinearLayout.LayoutParams googleParams = Ui.lp(controller, MATCH_PARENT, 50);
        googleParams.topMargin = controller.dp(24);
        card.addView(google, googleParams);
        google.setOnClickListener(view -> GoogleAuth.begin(controller, "login", null));
        controller.caption(card, "or use your email").setGravity(Gravity.CENTER);
        EditText emailField = AccessScreen.field(controller, card, "Email", false);
        // Replaces the password input type that field sets when pin is false, so the address stays
        // visible and the email keyboard is offered.
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setHint("you@example.com");
        // The text is restored before the watcher is attached, so restoring it does not write back
        // into email.
        emailField.setText(email);
        watch(emailField, value -> email = value);
        EditText passwordField = AccessScreen.field(controller, card, "Password", false);
        passwordField.setHint(register ? "At least 10 characters" : "Your password");
        passwordField.setText(password);
        watch(passwordField, value -> password = value);
        CheckBox showPassword = new CheckBox(controller);
        showPassword.setText("Show password");
        showPassword.setTextColor(Ui.PURPLE);
        showPassword.setTextSize(13);
        showPassword.setMinHeight(controller.dp(44));
        showPassword.setButtonTintList(ColorStateList.valueOf(Ui.PURPLE));
        showPassword.setOnCheckedChangeListener((button, checked) -> {
            // Removing the transformation shows the password in plain text. Moving the selection
            // to the end keeps the cursor after the text.
            passwordField.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
            passwordField.setSelection(passwordField.length());
        });
        card.addView(showPassword);
        controller.fullButton(card, register ? "Create account" : "Sign in", () -> controller.authenticate(email, password, register));
        if (!register)
            card.addView(controller.button("Forgot password?", Color.TRANSPARENT, Ui.PURPLE, controller::recoveryDialog), Ui.lp(controller, MATCH_PARENT, WRAP_CONTENT));
        TextView switchAccount = controller.button(register ? "Already have an account? Sign in" : "New here? Create account", Color.TRANSPARENT, Ui.PURPLE, () -> {
            // Flipping the mode and re-rendering redraws the whole screen; the typed email carries
            // over through the email field, while the password is cleared.
            register = !register;
            password = "";
            controller.render();
        });
        switchAccount.setContentDescription(register ? "Switch to sign in" : "Switch to create account");
        controller.body.addView(switchAccount, Ui.lp(controller, MATCH_PARENT, WRAP_CONTENT));
        controller.caption(controller.body, "Sign-in is optional. You can keep using your calendar on this phone.").setGravity(Gravity.CENTER);
    }

    /**
     * Reports the full field text after every change; the before and after hooks do nothing.
     */
    private static void watch(EditText field, Changed callback) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence value, int start, int removed, int added) {
                callback.text(value.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence value, int start, int removed, int added) {
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
    }

    /**
     * Single-method callback that watch uses to pass the new text to a lambda.
     */
    interface Changed {
        void text(String value);
    }
}
