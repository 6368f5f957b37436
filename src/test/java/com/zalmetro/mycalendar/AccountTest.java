/*
 * Robolectric tests drive the account form, Google sign-in and the account page through Phone's
 * static helpers, after backend() has been called. form, submit and signIn stack on each other:
 * form opens the form, submit fills both fields, taps a button and settles, and signIn picks the
 * button. Each test registers a fresh address from newEmail. The last test calls Cloud directly
 * and rewrites the saved session in a Vault to steer token refresh.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowCredentialManager;

/** The account form, Google sign-in and the account page, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String PASSWORD = "petal-garden-42";

    static String newEmail() { return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com"; }

    /** Opens the account form from Settings. */
    static MainActivity form(MainActivity a) throws Exception {
        // backend() runs before navigating. The same activity is returned so calls can be chained,
        // as in form(welcomed()).
        backend();
        tap(a, "Settings");
        tap(a, "Account");
        return a;
    }

    static void submit(MainActivity a, String email, String password, String button) throws Exception {
        type(a.body, "Email", email);
        type(a.body, "Password", password);
        tap(a, button);
        // settle() comes after the tap so that callers can read the resulting toast or screen
        // straight away.
        settle();
    }

    /** On the open account form: signs in, or creates the account. */
    static void signIn(MainActivity a, String email, boolean register) throws Exception {
        // The switch comes before submit because switching keeps Email but clears Password, as the
        // first test asserts.
        if (register) tap(a, "Switch to create account");
        submit(a, email, PASSWORD, register ? "Create account" : "Sign in");
    }

    @Test
    public void createAccountSignOutAndSignInAgain() throws Exception {
        MainActivity a = form(welcomed());
        String email = newEmail();
        type(a.body, "Email", email);
        type(a.body, "Password", "typed");
        tap(a, "Switch to create account");
        assertEquals(email, find(a.body, "Email", EditText.class).getText().toString());
        assertEquals("", find(a.body, "Password", EditText.class).getText().toString());
        // "anna" is not a valid address, so the account must not be created.
        submit(a, "anna", PASSWORD, "Create account");
        assertEquals("Enter a valid email address", toast());
        submit(a, email, PASSWORD, "Create account");
        assertEquals("Calendar synced", toast());
        tap(a, "Account");
        assertTrue(shows(a, "Signed in") && shows(a, email));
        // After signing out, reopening Account shows the form again.
        tap(a, "Sign out");
        settle();
        tap(a, "Account");
        // A wrong password must be refused before the correct one succeeds.
        submit(a, email, "not-my-password", "Sign in");
        assertEquals("Invalid email or password", toast());
        signIn(a, email, false);
        assertTrue(shows(a, email));
    }

    @Test
    public void forgotPasswordSendsAResetLinkToTheTypedEmail() throws Exception {
        MainActivity a = form(welcomed());
        type(a.body, "Email", "reset@example.com");
        tap(a, "Forgot password?");
        // The reset dialog's field is prefilled from the Email typed on the form.
        assertEquals("reset@example.com", find(dialog().getWindow().getDecorView(), "Reset your password", EditText.class).getText().toString());
        inDialog("Send link");
        settle();
        assertTrue(shows(dialog(), "If an account exists for reset@example.com, we sent a link to reset its password."));
    }

    @Test
    public void googleSignInNeedsAnAccountOnThePhoneThenSetsAPassword() throws Exception {
        MainActivity a = form(welcomed());
        tap(a, "Continue with Google");
        settle();
        // No Google account is set on the phone yet, so Google sign-in stops with this hint.
        assertEquals("Add a Google account to your phone, then try again.", toast());
        String email = newEmail();
        ShadowCredentialManager.setAccount(email);
        tap(a, "Continue with Google");
        settle();
        // The signed-in email appears on screen, and tapping it opens the account page.
        tap(a, email);
        tap(a, "Set a password");
        type(dialog().getWindow().getDecorView(), "Set a password", PASSWORD);
        inDialog("Continue with Google");
        settle();
        assertEquals("Password updated", toast());
    }

    @Test
    public void connectGoogleThenDeleteTheOnlineAccount() throws Exception {
        MainActivity a = form(welcomed());
        String email = newEmail();
        signIn(a, email, true);
        ShadowCredentialManager.setAccount(email);
        tap(a, "Account");
        tap(a, "Connect Google");
        settle();
        assertEquals("Google sign-in connected", toast());
        tap(a, "Delete online account");
        inDialog("Delete");
        settle();
        assertEquals("Online account deleted. Your local calendar is kept.", toast());
        assertTrue(shows(a, "You're signed out. Your calendar stays on this phone."));
    }

    @Test
    public void cloudSignsOutOnlyWhenTheServerRefusesTheSession() throws Exception {
        backend();
        MainActivity a = welcomed();
        Vault vault = new Vault(app());
        a.cloud.authenticate(newEmail(), PASSWORD, true);
        JSONObject challenge = a.cloud.googleBegin("link"), none = new JSONObject().put("profiles", new JSONArray());
        // The server cannot verify this token, so an IOException is expected, and the session must
        // survive that refusal.
        try { a.cloud.googleComplete(challenge.getString("challenge"), "e30.e30.e30", "link", null); fail(); }
        catch (IOException refused) { assertEquals("Google sign-in couldn't be verified. Please try again.", refused.getMessage()); }
        assertTrue(a.cloud.signedIn());
        // Setting expires_at to 0 makes the next Cloud read the session as expired, so rpc
        // refreshes it and stores a new access_token.
        JSONObject expired = new JSONObject(vault.read("account.enc")).put("expires_at", 0);
        vault.write("account.enc", expired.toString());
        new Cloud(a, a.store).rpc("mc_sync", none);
        assertNotEquals(expired.getString("access_token"), new JSONObject(vault.read("account.enc")).getString("access_token"));
        // This puts back the session whose tokens the refresh above already replaced, so the
        // server refuses it. The Cloud then signs out and deletes account.enc.
        vault.write("account.enc", expired.toString());
        Cloud stale = new Cloud(a, a.store);
        try { stale.rpc("mc_sync", none); fail(); }
        catch (IOException ended) { assertEquals("Your session has ended. Please sign in again.", ended.getMessage()); }
        assertFalse(stale.signedIn());
        assertNull(vault.read("account.enc"));
    }
}
