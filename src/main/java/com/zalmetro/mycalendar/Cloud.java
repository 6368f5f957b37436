/*
 * Talks to a remote JSON backend over HTTPS POST and keeps the sign-in session, which is saved
 * through Vault under "account.enc" and refreshed shortly before it expires. authenticate and
 * googleComplete store a session, accessToken refreshes it, and rpc, publicRpc and signOut all
 * send their calls through request. task runs an operation on a single background thread behind a
 * progress dialog and hands the result back on the UI thread. sync uploads the calendars owned by
 * the current account, merges what the server returns into Store, then reschedules reminders and
 * refreshes the widget. close must run on teardown: it stops pending callbacks, blocks later
 * session writes and dismisses any open progress dialogs.
 */
package com.zalmetro.mycalendar;

import android.app.Dialog;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Cloud {
  static final String BASE = "https://backend.example/backend/sites-00000000-0000-0000-0000-000000000000";
  /**
   * Runs on the worker thread inside task or sync; it may block on the network.
   */
  interface Task { JSONObject run() throws Exception; }
  /**
   * Called back on the UI thread only if the activity is still open.
   */
  interface Result { void accept(JSONObject value) throws Exception; }
  private final MainActivity activity;
  private final Store store;
  private final Vault vault;
  /**
   * The single thread runs task operations and automatic syncs one after another, never at the
   * same time.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Set by compareAndSet in sync and cleared in the Task's finally block, so a second sync started
   * while one is in flight returns without doing anything.
   */
  private final AtomicBoolean syncing = new AtomicBoolean();
  /**
   * Holds the last auth response: access_token, refresh_token, expires_at, user.email, user.id and
   * authProvider. It is read and replaced only under this object's lock.
   */
  private JSONObject session = new JSONObject();
  private final Set<Dialog> activeProgress = new HashSet<>();
  /**
   * Volatile because the UI thread sets it and the worker thread reads it in persist, syncNow and
   * the posted callbacks.
   */
  private volatile boolean closed;

  /**
   * Restores a saved session. If the stored text is not valid JSON, the constructor throws instead
   * of starting signed out.
   */
  public Cloud(MainActivity activity, Store store) throws Exception {
    this.activity = activity;
    this.store = store;
    this.vault = new Vault(activity);
    String stored = vault.read("account.enc");
    if (stored != null) session = new JSONObject(stored);
  }

  /**
   * Checks only that a token is present, not whether it has expired; accessToken handles
   * refreshing.
   */
  public synchronized boolean signedIn() { return session.has("access_token"); }
  public synchronized String email() {
    return session.optJSONObject("user") == null ? "" : session.optJSONObject("user").optString("email");
  }
  synchronized String userId() { return session.optJSONObject("user") == null ? "" : session.optJSONObject("user").optString("id"); }
  public synchronized void clearSession() { session = new JSONObject(); vault.delete("account.enc"); }

  /**
   * Refuses to write once closed, so a sign-in or refresh that finishes after teardown throws
   * instead of saving a session.
   */
  private synchronized void persist(JSONObject value) throws Exception {
    if (closed) throw new IOException("Sign-in was interrupted. Please try again.");
    session = value;
    vault.write("account.enc", value.toString());
  }

  /**
   * Registration posts to signup, while sign-in uses the password grant. For registration the name
   * is the part before "@", so "ann@host" gives "ann"; an email without "@" is sent whole.
   */
  public JSONObject authenticate(String email, String password, boolean register) throws Exception {
    JSONObject credentials = new JSONObject().put("email", email).put("password", password);
    if (register) credentials.put("name", email.split("@")[0]);
    JSONObject response = request(register ? "/auth/signup" : "/auth/token?grant_type=password", credentials, null);
    // A response without access_token is never persisted, so a stored session always carries a
    // token.
    if (!response.has("access_token")) throw new IOException("Sign-in did not return a session");
    persist(response);
    return response;
  }

  synchronized boolean googleSession() { return session.optString("authProvider").equals("google"); }
  /**
   * The "login" intent is sent without a token; every other intent needs a valid session and may
   * trigger a refresh.
   */
  JSONObject googleBegin(String intent) throws Exception {
    return request("/rest/v1/rpc/mc_google_begin",
        new JSONObject().put("purpose", intent), intent.equals("login") ? null : accessToken());
  }
  JSONObject googleComplete(String challenge, String idToken, String intent, String password) throws Exception {
    JSONObject body = new JSONObject().put("challenge", challenge).put("idToken", idToken).put("purpose", intent);
    if (password != null) body.put("password", password);
    JSONObject response = request("/rest/v1/rpc/mc_google_login", body,
        intent.equals("login") ? null : accessToken());
    // A "delete" completion signs out locally and returns the server reply without requiring a new
    // token.
    if (intent.equals("delete")) { clearSession(); return response; }
    if (!response.has("access_token")) throw new IOException("Google sign-in did not return an account session");
    // The provider tag lets googleSession recognise the session, and accessToken copies it onto
    // refreshed sessions.
    response.put("authProvider", "google"); persist(response); return response;
  }

  /**
   * Refreshes when expires_at falls within 60 seconds of now. For example, with expires_at 1000
   * and now 950, 950 + 60 = 1010 is past 1000, so it refreshes; a missing expires_at reads as 0
   * and always refreshes. The lock is held during the request, so the other synchronized methods
   * wait for it.
   */
  private synchronized String accessToken() throws Exception {
    if (!signedIn()) throw new IOException("Sign in to use this feature");
    if (session.optLong("expires_at") < System.currentTimeMillis() / 1000 + 60) {
      JSONObject refreshed = request("/auth/token?grant_type=refresh_token",
          new JSONObject().put("refresh_token", session.getString("refresh_token")), null);
      // The refresh reply has no provider tag, so the old one is copied over, defaulting to
      // "password".
      refreshed.put("authProvider", session.optString("authProvider", "password"));
      persist(refreshed);
    }
    return session.getString("access_token");
  }

  public JSONObject rpc(String function, JSONObject arguments) throws Exception {
    return request("/rest/v1/rpc/" + function, arguments, accessToken());
  }

  public JSONObject publicRpc(String function, JSONObject arguments) throws Exception {
    return request("/rest/v1/rpc/" + function, arguments, null);
  }

  private JSONObject request(String path, JSONObject body, String token) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
    TlsCompat.configure(connection, activity);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(25000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Accept", "application/json");
    if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    // Fixed-length mode sends the body with a Content-Length header instead of chunked encoding.
    connection.setFixedLengthStreamingMode(bytes.length);
    try {
      try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      int status = connection.getResponseCode();
      // Error responses are read from the error stream so the server's JSON error message can be
      // shown.
      InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
      if (stream == null) throw new IOException("The server didn't return a response");
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = stream) {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // Checked before each write. A body already 8192 bytes short of 8 MiB still accepts a
          // full buffer, but one more byte throws.
          if (output.size() + count > 8 * 1024 * 1024)
            throw new IOException("The server response is too large");
          output.write(buffer, 0, count);
        }
      }
      JSONObject response;
      try { response = new JSONObject(output.toString("UTF-8")); }
      catch (JSONException invalid) { throw new IOException("The server response wasn't valid. Please try again later."); }
      if (status < 200 || status >= 300) {
        // Only a rejected session token signs out; a failed Google completion keeps the current session.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED && !path.endsWith("/mc_google_login")
            && (token != null || path.contains("grant_type=refresh_token"))) clearSession();
        // Uses the server's "error" field when present, otherwise a fallback such as "Connection
        // failed (500)".
        throw new IOException(response.optString("error", "Connection failed (" + status + ")"));
      }
      return response;
    } catch (UnknownHostException | SocketTimeoutException offline) {
      throw new IOException("Couldn't connect. Check your internet connection and try again.");
    } finally { connection.disconnect(); }
  }

  /**
   * Call on the UI thread. Every open progress dialog is tracked. Callbacks are dropped once
   * closed or finishing, and close() then dismisses the dialogs.
   */
  public void task(String message, Task operation, Result success) {
    // Nothing is shown or queued after close.
    if (closed) return;
    Dialog progress = UpdateSheet.busy(activity, message);
    activeProgress.add(progress);
    progress.show();
    worker.execute(() -> {
      try {
        JSONObject value = operation.run();
        activity.runOnUiThread(() -> {
          // A skipped callback leaves its dialog in activeProgress, so close still dismisses it.
          if (closed || activity.isFinishing()) return;
          progress.dismiss(); activeProgress.remove(progress); activity.safe(() -> success.accept(value));
        });
      } catch (Exception error) {
        activity.runOnUiThread(() -> {
          if (closed || activity.isFinishing()) return;
          progress.dismiss(); activeProgress.remove(progress); activity.safe(() -> {
            // A 401 inside the operation may have cleared the session, so the screen is redrawn
            // before the error is rethrown for activity.safe to report.
            if (!signedIn()) activity.render(); throw error;
          });
        });
      }
    });
  }

  /**
   * Claims every calendar with an empty _account for the signed-in user. It does nothing when
   * signed out, because userId is then empty.
   */
  public void bindUnowned() throws Exception {
    String user = userId(); if (user.isEmpty()) return;
    JSONObject snapshot = store.snapshot(); JSONArray profiles = snapshot.getJSONArray("profiles");
    for (int i = 0; i < profiles.length(); i++) {
      JSONObject calendar = profiles.getJSONObject(i);
      if (calendar.optString("_account").isEmpty()) calendar.put("_account", user);
    }
    store.replace(snapshot);
  }

  /** Binds the selected calendar to the signed-in account when it has no owner yet. */
  public void bindSelected() throws Exception {
    JSONObject selected = store.profile();
    // When signed out, userId is "", so the owner stays empty even though the store is still
    // saved.
    if (selected.optString("_account").isEmpty()) { selected.put("_account", userId()); store.save(); }
  }

  public void forgetLocalOwnership() {
  }

  /**
   * A manual sync shows progress, a toast and then update. An automatic sync runs silently on the
   * worker; its errors are dropped and update is not called.
   */
  public void sync(boolean manual, Runnable update) {
    if (!signedIn() || !syncing.compareAndSet(false, true)) return;
    Task run = () -> {
      try { return syncNow(); }
      finally { syncing.set(false); }
    };
    Result done = value -> { Toast.makeText(activity, "Calendar synced", Toast.LENGTH_SHORT).show(); update.run(); };
    if (manual) task("Syncing calendar", run, done);
    else worker.execute(() -> { try { run.run(); } catch (Exception ignored) { } });
  }

  JSONObject syncNow() throws Exception {
    String user = userId();
    JSONArray all = store.snapshot().getJSONArray("profiles"), mine = new JSONArray();
    // Only calendars whose _account matches the current user are uploaded; calendars of other
    // accounts or with no owner stay local.
    for (int i = 0; i < all.length(); i++) if (user.equals(all.getJSONObject(i).optString("_account"))) mine.put(all.getJSONObject(i));
    JSONObject response = rpc("mc_sync", new JSONObject().put("profiles", mine));
    JSONArray cloud = response.getJSONArray("profiles");
    // Every returned calendar is stamped with the current user before merging, so the next syncNow
    // uploads it again.
    for (int i = 0; i < cloud.length(); i++) cloud.getJSONObject(i).put("_account", user);
    // Checked before merging so a sync that finishes after teardown does not write to the store.
    if (closed) throw new IOException("Sync interrupted"); store.mergeRemote(cloud);
    Reminders.schedule(activity, store); CalendarWidget.refresh(activity); return response;
  }

  void close() {
    closed = true;
    // shutdownNow interrupts a running operation. Callbacks already posted see closed and return.
    worker.shutdownNow();
    for (Dialog progress : activeProgress) progress.dismiss();
    activeProgress.clear();
  }

  public void signOut() throws Exception {
    // The server logout is attempted first, which may itself refresh the token. Local and Google
    // sign-in state are cleared even if that call fails.
    try { if (signedIn()) request("/auth/logout", new JSONObject(), accessToken()); }
    finally { clearSession(); activity.runOnUiThread(() -> GoogleAuth.clear(activity)); }
  }
}
