// A plain stand-in for the phone's sign-in service (the framework Credential Manager that
// androidx.credentials calls on SDK 34+) with, or without, one Google account on the phone.
// Loaded by the host through robolectric.properties (shadows=...); the app runs through the real
// androidx.credentials and googleid code.
//
// A test puts an account on the phone with ShadowCredentialManager.setAccount("someone@example.com")
// (null: no account). The setting belongs to the test's application, so it does not leak into the
// next test (Robolectric does not call @Resetter methods of shadows named in robolectric.properties).
//
// With no account, getCredential answers onError(GetCredentialException TYPE_NO_CREDENTIAL). With
// one, a request holding a Google ID token option gets a Google ID token credential whose token is
// JWT-shaped: base64url(header) "." base64url(payload) "." base64url(signature), no padding; the
// payload holds iss, aud (the option's server client id), nonce (the option's nonce), email,
// email_verified, sub (stable per email), iat and exp (seconds). The signature is not a real one.
// clearCredentialState answers onResult(null). Answers go through the caller's executor.
package standin;

import android.app.Application;
import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
  public static final String TYPE = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
  static final String KEY = "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_";

  private static String account;
  private static Application accountApp;

  /** Puts this Google account on the phone for the current test; null removes it. */
  public static synchronized void setAccount(String email) { account = email; accountApp = RuntimeEnvironment.getApplication(); }

  /** The Google account on the phone in the current test, or null. */
  public static synchronized String getAccount() { return accountApp == RuntimeEnvironment.getApplication() ? account : null; }

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
      Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    if (cancellationSignal != null && cancellationSignal.isCanceled()) return; // as the platform: no answer
    String email = getAccount();
    CredentialOption google = null;
    for (CredentialOption option : request.getCredentialOptions()) if (TYPE.equals(option.getType())) { google = option; break; }
    if (email == null || google == null) {
      GetCredentialException error = new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL,
          email == null ? "No Google account on this phone" : "No credential of the requested type");
      executor.execute(() -> callback.onError(error));
      return;
    }
    Bundle data = google.getCredentialRetrievalData();
    String token = idToken(email, data.getString(KEY + "SERVER_CLIENT_ID"), data.getString(KEY + "NONCE"));
    GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).build();
    GetCredentialResponse response = new GetCredentialResponse(new Credential(TYPE, credential.getData()));
    executor.execute(() -> callback.onResult(response));
  }

  @Implementation
  protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
      Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
    executor.execute(() -> callback.onResult(null));
  }

  static String idToken(String email, String audience, String nonce) {
    try {
      long now = System.currentTimeMillis() / 1000;
      JSONObject header = new JSONObject().put("alg", "RS256").put("typ", "JWT").put("kid", "standin");
      JSONObject payload = new JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
          .put("azp", audience).put("sub", sub(email)).put("email", email).put("email_verified", true)
          .put("iat", now).put("exp", now + 3600);
      if (nonce != null) payload.put("nonce", nonce);
      return part(header.toString().getBytes(StandardCharsets.UTF_8)) + "." + part(payload.toString().getBytes(StandardCharsets.UTF_8))
          + "." + part("standin".getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  /** A 21-digit account id, the same for the same address. */
  static String sub(String email) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(email.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    return "1" + String.format("%020d", new BigInteger(1, hash).mod(BigInteger.TEN.pow(20)));
  }

  private static String part(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
}
