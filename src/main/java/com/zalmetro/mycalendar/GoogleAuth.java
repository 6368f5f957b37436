/*
 * Runs Google sign-in as two server calls around the Credential Manager picker.
 * cloud.googleBegin(intent) returns a challenge carrying a client id and nonce; the picker then
 * returns a Google ID token; and cloud.googleComplete sends that token with the challenge id,
 * intent and password. The intents "login", "delete" and "password" and any other value all share
 * this flow and differ only in what happens after success. clear resets stored credential state
 * and ignores its outcome.
 */
package com.zalmetro.mycalendar;

import android.content.MutableContextWrapper;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

final class GoogleAuth {
  static void begin(final MainActivity activity, final String intent, final String password) {
    activity.cloud.task("Connecting to Google", () -> activity.cloud.googleBegin(intent), challenge -> {
      // The server's nonce goes into the sign-in option, so the ID token Google returns carries it
      // for googleComplete to check alongside the challenge.
      GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(challenge.getString("clientId")).setNonce(challenge.getString("nonce")).build();
      GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
      // The cancellation signal is kept on the activity and passed with the request; cancelling it
      // aborts the pending picker.
      activity.googleCancel = new CancellationSignal();
      // Callbacks run through activity.handler::post, so both results arrive on the handler's
      // thread.
      CredentialManager.create(activity).getCredentialAsync(
        new MutableContextWrapper(activity), request, activity.googleCancel, activity.handler::post,
        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
          @Override
          public void onResult(GetCredentialResponse result) { if (activity.isDestroyed()) return; activity.safe(() -> {
            Credential credential = result.getCredential();
            // Only a CustomCredential of the Google ID token type is accepted; anything else is
            // raised as an error for safe to report.
            if (!(credential instanceof CustomCredential) || !credential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) throw new IllegalArgumentException("Google did not return a sign-in identity. Please try again.");
            String token = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
            activity.cloud.task("Verifying your account", () -> activity.cloud.googleComplete(challenge.getString("challenge"), token, intent, password), ignored -> {
              // Login hands off to afterAuthentication. Every other intent clears accountScreen,
              // re-renders and shows a message matching the intent, with anything other than
              // "delete" or "password" treated as connecting Google.
              if (intent.equals("login")) activity.afterAuthentication(); else { activity.accountScreen = null; activity.render(); Toast.makeText(activity, intent.equals("delete") ? "Online account deleted. Your local calendar is kept." : intent.equals("password") ? "Password updated" : "Google sign-in connected", Toast.LENGTH_LONG).show(); }
            });
          }); }
          @Override
          public void onError(GetCredentialException e) { if (activity.isDestroyed()) return; if (e instanceof GetCredentialCancellationException) Toast.makeText(activity, "Google sign-in cancelled", Toast.LENGTH_SHORT).show();
            else activity.safe(() -> { throw new IllegalArgumentException(e instanceof NoCredentialException ? "Add a Google account to your phone, then try again." : "Google sign-in couldn't open. Check Google Play services and try again."); }); }
        });
    });
  }

  static void clear(MainActivity activity) {
    CredentialManager.create(activity).clearCredentialStateAsync(new ClearCredentialStateRequest(), null, activity.handler::post,
      new CredentialManagerCallback<Void, ClearCredentialException>() { @Override public void onResult(Void result) {} @Override public void onError(ClearCredentialException e) {} });
  }
}
