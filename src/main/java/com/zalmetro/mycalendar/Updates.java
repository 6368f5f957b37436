/*
 * Polls a JSON update manifest once a minute while an activity is in the foreground, offers any
 * newer valid version, and downloads, checks and hands off the APK for installation. Checks and
 * downloads each run on their own background thread and post their results back to the activity's
 * UI thread. Shared static state ties the steps together: the checking and downloading flags stop
 * overlapping work, notice holds the dialog on screen, the deferral pair mutes a declined version,
 * and pending holds a verified APK until the installer is launched. startAutomaticChecks should be
 * paired with stopAutomaticChecks for the same activity.
 */
package com.zalmetro.mycalendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Updates {
    static final String ENDPOINT = Cloud.BASE + "/rest/v1/rpc/mc_update";
    /**
     * Each poll run reschedules itself this long after it finishes its check.
     */
    static final long CHECK_INTERVAL_MS = 60L * 1000L;
    /**
     * Volatile because the download thread sets it and the main thread reads and clears it.
     */
    private static volatile File pending;
    /**
     * Main-looper handler, so the poll runnable always runs on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by compareAndSet so that only one manifest request runs at a time; the flag is reset in
     * the request thread's finally block.
     */
    private static final AtomicBoolean checking = new AtomicBoolean();
    private static final AtomicBoolean downloading = new AtomicBoolean();
    /**
     * Weak, so this static field does not keep a closed activity alive; active() compares it by
     * identity.
     */
    private static WeakReference<Activity> foreground = new WeakReference<>(null);
    private static Runnable poll;
    /**
     * Checks and resume() do nothing while this dialog is showing, so two prompts never stack.
     */
    private static Dialog notice;
    /**
     * Uses elapsedRealtime, so changing the wall clock cannot shorten the deferral.
     */
    private static long deferredUntil;
    private static int deferredVersion;

    private Updates() {}

    /**
     * Removing the old runnable first keeps a single poll chain. The new one is posted at once, so
     * the first check runs immediately. The chain ends when the activity dies or is cleared.
     */
    static void startAutomaticChecks(Activity activity) {
        if (poll != null) handler.removeCallbacks(poll);
        foreground = new WeakReference<>(activity);
        poll = new Runnable() {
            @Override public void run() {
                Activity active = foreground.get();
                if (active == null || !alive(active)) return;
                check(active, false);
                handler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        };
        handler.post(poll);
        if (pending != null) resume(activity);
    }

    static void stopAutomaticChecks(Activity activity) {
        // A late stop from an older activity is ignored, so it cannot cancel the poll of a newer
        // one.
        if (foreground.get() != activity) return;
        foreground.clear();
        if (poll != null) handler.removeCallbacks(poll);
        poll = null;
        if (notice != null) notice.dismiss();
    }

    private static boolean alive(Activity a) {
        return !a.isFinishing() && !a.isDestroyed();
    }

    private static boolean active(Activity a) { return alive(a) && foreground.get() == a; }
    /**
     * The listener clears notice only if it still points at this dialog, so an older dialog
     * closing cannot erase the record of a newer one.
     */
    private static void track(Dialog dialog) { notice = dialog; dialog.setOnDismissListener(d -> { if (notice == dialog) notice = null; }); }
    /**
     * Mutes one version for six hours: at elapsedRealtime 1,000,000 ms the deadline is 1,000,000 +
     * 21,600,000 = 22,600,000 ms.
     */
    private static void defer(int version) { deferredVersion = version; deferredUntil = SystemClock.elapsedRealtime() + 6L * 60L * 60L * 1000L; }
    /**
     * Drops the pending install and defers its version, read from the file name:
     * "CyclePetal-42.apk" defers 42. A name that does not match leaves no deferral. The file stays
     * on disk.
     */
    private static void postponePending() {
        File file = pending; pending = null;
        if (file == null) return;
        Matcher m = Pattern.compile("(?:MyCalendar|CyclePetal)-(\\d+)\\.apk").matcher(file.getName());
        if (m.matches()) try { defer(Integer.parseInt(m.group(1))); } catch (NumberFormatException e) { }
    }

    /**
     * getExternalFilesDir can return null and listFiles can return null; both cases skip the
     * folder. With VERSION_CODE 42, the files "-41.apk" and "-42.apk" are deleted and "-43.apk" is
     * kept. Names outside the pattern, such as download.part, are left alone.
     */
    static void cleanup(Activity a) {
        File[] dirs = {new File(a.getCacheDir(), "updates"), new File(a.getFilesDir(), "app-updates"),
                a.getExternalFilesDir("app-updates")};
        for (File dir : dirs) {
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null) continue;
            for (File file : files) {
                Matcher m = Pattern.compile("(?:MyCalendar|CyclePetal)-(\\d+)\\.apk").matcher(file.getName());
                // Downloads for this version or older are no longer needed.
                if (m.matches()) try { if (Integer.parseInt(m.group(1)) <= BuildConfig.VERSION_CODE) file.delete(); }
                catch (NumberFormatException ignored) { }
            }
        }
        if (pending != null && !pending.exists()) pending = null;
    }

    /**
     * Returns silently if the activity is not active, a download is running, a dialog is showing,
     * or this is an automatic check while an install is pending. A manual check still runs while
     * an install is pending.
     */
    public static void check(Activity a, boolean manual) {
        cleanup(a);
        if (!active(a) || downloading.get() || (!manual && pending != null) ||
                (notice != null && notice.isShowing())) return;
        if (!checking.compareAndSet(false, true)) {
            if (manual) Toast.makeText(a, "Checking for updates\u2026", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i("CyclePetalUpdates", "Checking for updates: " + (manual ? "manual" : "automatic"));
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                TlsCompat.configure(c, a);
                // Disables caching so each poll sees the current manifest.
                c.setUseCaches(false);
                c.setRequestProperty("Cache-Control", "no-cache");
                c.setConnectTimeout(10_000);
                c.setReadTimeout(10_000);
                JSONObject manifest;
                try {
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Update service is unavailable");
                    try (InputStream in = c.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            // Stops once the body would pass 64 KiB, before the chunk that would
                            // exceed it is written.
                            if (bytes.size() + n > 64 * 1024) throw new IOException("Invalid update information");
                            bytes.write(buffer, 0, n);
                        }
                        manifest = new JSONObject(bytes.toString("UTF-8"));
                    }
                } finally {
                    c.disconnect();
                }
                // optLong gives 0 for a missing key, so a missing field fails the range checks.
                // The optDouble comparison rejects fractional codes: 41.5 reads as 41 through
                // optLong, and 41.5 != 41. The upper bound keeps later int casts exact.
                long version = manifest.optLong("versionCode");
                long bytes = manifest.optLong("bytes");
                if (version < 1 || version > 999_999_999L || manifest.optDouble("versionCode") != version ||
                        !manifest.optString("versionName").matches("\\d+\\.\\d+\\.\\d+") ||
                        !manifest.optString("sha256").matches("[a-f0-9]{64}") ||
                        bytes < 1 || bytes > 100L * 1024L * 1024L) {
                    throw new IOException("Invalid update information");
                }
                Log.i("CyclePetalUpdates", "Update manifest: version " + version);
                // State may have changed during the network call, so the guards are checked again
                // on the UI thread.
                a.runOnUiThread(() -> {
                    if (!active(a) || (notice != null && notice.isShowing()) || downloading.get()) return;
                    if (version <= BuildConfig.VERSION_CODE) {
                        if (manual) track(new CalendarDialog(a).setTitle("You're up to date")
                                .setMessage("CyclePetal " + BuildConfig.VERSION_NAME)
                                .setPositiveButton("OK", null).show());
                        return;
                    }
                    // A deferral only mutes automatic checks; a manual check always shows the
                    // offer.
                    if (!manual && deferredVersion == version && SystemClock.elapsedRealtime() < deferredUntil) return;
                    // The first callback starts the download and the second defers this version.
                    Dialog dialog = UpdateSheet.offer(a, manifest,
                            () -> download(a, manifest), () -> defer((int) version));
                    track(dialog);
                    dialog.show();
                });
            } catch (Exception e) {
                Log.i("CyclePetalUpdates", "Update check unavailable");
                if (manual) a.runOnUiThread(() -> { if (active(a)) track(new CalendarDialog(a).setTitle("Couldn't check for updates")
                        .setMessage(e.getMessage()).setPositiveButton("OK", null).show()); });
            } finally {
                checking.set(false);
            }
        }, "calendar-update-check").start();
    }

    private static void download(Activity a, JSONObject manifest) {
        // A second call while a download runs is ignored.
        if (!downloading.compareAndSet(false, true)) return;
        AtomicBoolean cancelled = new AtomicBoolean();
        // Cancelling from the progress sheet sets the flag that the copy loop checks, and also
        // defers this version.
        UpdateSheet.Progress progress = new UpdateSheet.Progress(a, () -> { cancelled.set(true); defer(manifest.optInt("versionCode")); });
        progress.show();
        new Thread(() -> {
            File tmp = null;
            try {
                URL url = new URL(manifest.getString("url"));
                URL backend = new URL(Cloud.BASE);
                // Only HTTPS downloads from the update backend's host are accepted.
                if (!url.getProtocol().equals("https") || !url.getHost().equals(backend.getHost()))
                    throw new IOException("Invalid update address");
                File dir = new File(a.getFilesDir(), "app-updates");
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("Couldn't create update folder");
                // Data goes to download.part and is renamed to the APK name only after
                // verification. Cleanup never matches the temporary name.
                tmp = new File(dir, "download.part");
                File apk = new File(dir, "CyclePetal-" + manifest.getInt("versionCode") + ".apk");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                TlsCompat.configure(c, a);
                // Redirects are off, so the host check above applies to the server that actually
                // sends the file.
                c.setConnectTimeout(15_000); c.setReadTimeout(25_000); c.setInstanceFollowRedirects(false);
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try {
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("The update download failed");
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buffer = new byte[32 * 1024];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            // Cancellation is checked once per chunk and ends the loop by
                            // throwing.
                            if (cancelled.get()) throw new InterruptedIOException("Download cancelled");
                            total += n;
                            // Stops as soon as the data passes the declared size or the 100 MiB
                            // cap.
                            if (total > manifest.getLong("bytes") || total > 100L * 1024L * 1024L)
                                throw new IOException("The update size is invalid");
                            out.write(buffer, 0, n);
                            sha.update(buffer, 0, n);
                            // For example, 5,242,880 of 10,485,760 bytes gives 50. The value is
                            // copied into a final local so the lambda can use it.
                            int percent = (int) (total * 100L / manifest.getLong("bytes"));
                            a.runOnUiThread(() -> { if (alive(a)) progress.setProgress(percent); });
                        }
                    }
                } finally { c.disconnect(); }
                // Also catches a cancel that arrives after the last chunk was read.
                if (cancelled.get()) throw new InterruptedIOException("Download cancelled");
                StringBuilder digest = new StringBuilder();
                // Lower-case hex, matching the form the manifest check required.
                for (byte b : sha.digest()) digest.append(String.format(Locale.US, "%02x", b));
                // Both the exact length and the hash must equal the manifest values.
                if (total != manifest.getLong("bytes") || !digest.toString().equals(manifest.getString("sha256")))
                    throw new IOException("Update verification failed. Please try again.");
                if (apk.exists() && !apk.delete()) throw new IOException("Couldn't replace the previous download");
                if (!tmp.renameTo(apk)) throw new IOException("Couldn't save the verified update");
                // The value UpdateInstaller.verify returns for the renamed APK must equal the
                // manifest versionCode.
                if (UpdateInstaller.verify(a, apk) != manifest.getInt("versionCode"))
                    throw new IOException("The downloaded app version does not match this update.");
                // Set before posting, so resume() sees it. If the activity is gone,
                // startAutomaticChecks resumes it later.
                pending = apk;
                a.runOnUiThread(() -> { progress.dismiss(); if (active(a)) resume(a); });
            } catch (Exception e) {
                // Removes only the temporary file; a renamed APK stays on disk.
                if (tmp != null) tmp.delete();
                // A user cancel closes the progress sheet without an error dialog.
                a.runOnUiThread(() -> { progress.dismiss(); if (active(a) && !cancelled.get())
                    track(new CalendarDialog(a).setTitle("Update failed").setMessage(e.getMessage())
                        .setPositiveButton("OK", null).show()); });
            } finally { downloading.set(false); }
        }, "calendar-update-download").start();
    }

    /**
     * Before Android O, this checks the device-wide unknown-sources setting; from O on, it checks
     * this app's install permission. pending is cleared only after startActivity succeeds, so any
     * failure keeps the APK for another try.
     */
    static void resume(Activity a) {
        if (!active(a) || pending == null || !pending.exists() || (notice != null && notice.isShowing())) return;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Settings.Secure.getInt(a.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 1) {
                track(new CalendarDialog(a).setTitle("Allow this app to install updates")
                        .setMessage("In Android security settings, turn on Unknown sources, then return here. Your verified download will be kept; Android will still ask you to confirm installation.")
                        .setPositiveButton("Open settings", (d, w) -> a.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)))
                        .setNegativeButton("Later", (d, w) -> postponePending()).show());
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !a.getPackageManager().canRequestPackageInstalls()) {
                track(new CalendarDialog(a).setTitle("Allow this app to install updates")
                        .setMessage("Android needs permission to open the verified update. You'll still confirm the installation.")
                        .setPositiveButton("Open settings", (d, w) -> a.startActivityForResult(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + a.getPackageName())), 112))
                        .setNegativeButton("Later", null).show());
                return;
            }
            File apk = pending;
            // The return value is not used; a failed check reaches the catch block through an
            // exception.
            UpdateInstaller.verify(a, apk);
            a.startActivity(UpdateInstaller.intent(a, apk));
            pending = null;
        } catch (Exception e) {
            track(new CalendarDialog(a).setTitle("Couldn't open the update")
                .setMessage(e instanceof ActivityNotFoundException ?
                    "Android could not find an app installer on this device. Your saved data is safe." : e.getMessage())
                .setPositiveButton("OK", null)
                .show());
        }
    }
}
