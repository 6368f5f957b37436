/*
 * Stores the app-lock settings as one JSON object in the vault file app-lock.enc and enforces a
 * growing lockout after repeated wrong PINs. Each mutating method writes the whole object back
 * through save, except disable, which deletes the file instead. The public instance methods are
 * synchronized, so a PIN check on a worker thread and settings changes on the UI thread do not
 * interleave.
 */
package com.zalmetro.mycalendar;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import org.json.JSONObject;

final class AppLock {
    private final Vault vault;
    private JSONObject value;

    AppLock(Context context) throws Exception {
        vault = new Vault(context);
        String stored = vault.read("app-lock.enc");
        // A missing file yields an empty object, which reads as lock off.
        value = stored == null ? new JSONObject() : new JSONObject(stored);
    }

    synchronized boolean enabled() {
        // Both the flag and a stored PIN hash are required.
        return value.optBoolean("enabled") && value.has("pin");
    }

    synchronized boolean biometric() {
        return enabled() && value.optBoolean("biometric");
    }

    synchronized long waitSeconds() {
        // Rounds the remaining milliseconds up to whole seconds: 1500 ms left gives (1500 + 999) /
        // 1000 = 2. A missing or past blockedUntil gives 0.
        return Math.max(0L, (value.optLong("blockedUntil") - System.currentTimeMillis() + 999L) / 1000L);
    }

    synchronized boolean check(String pin) throws Exception {
        long wait = waitSeconds();
        // A lockout makes the attempt throw without counting it.
        if (wait > 0L) throw new IllegalArgumentException("Try again in " + waitSeconds() + " seconds.");
        boolean ok = PinHash.verify(pin, value.optString("pin"));
        int failures = ok ? 0 : value.optInt("failures") + 1;
        value.put("failures", failures);
        // The lockout starts at the fifth failure and doubles every five failures, capped at 300
        // seconds. Failures 5–9 give 30 s, 10–14 give 60 s, 15–19 give 120 s and 20–24 give 240 s;
        // 25 or more give min(300, 480) = 300 s. A success resets both values.
        value.put("blockedUntil", !ok && failures >= 5 ? System.currentTimeMillis() + Math.min(300, (1 << Math.min(4, (failures - 5) / 5)) * 30) * 1000L : 0L);
        save();
        return ok;
    }

    synchronized void setPin(String pin) throws Exception {
        value.put("pin", PinHash.create(pin)).put("enabled", true).put("failures", 0).put("blockedUntil", 0);
        save();
    }

    synchronized void setBiometric(boolean enabled) throws Exception {
        value.put("biometric", enabled);
        save();
    }

    /**
     * Resets the in-memory object instead of saving it, so nothing stays on disk and enabled() and
     * biometric() return false.
     */
    synchronized void disable() {
        vault.delete("app-lock.enc");
        value = new JSONObject();
    }

    synchronized void biometricAccepted() throws Exception {
        value.put("failures", 0).put("blockedUntil", 0);
        save();
    }

    private void save() throws Exception {
        vault.write("app-lock.enc", value.toString());
    }

    /**
     * Android 11 and later require strong biometrics and Android 10 uses the unqualified check.
     * Older versions need fingerprint hardware with at least one enrolled finger. Any exception
     * counts as unavailable.
     */
    static boolean biometricAvailable(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                return context.getSystemService(BiometricManager.class).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return context.getSystemService(BiometricManager.class).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            FingerprintManager fingerprint = context.getSystemService(FingerprintManager.class);
            return fingerprint != null && fingerprint.isHardwareDetected() && fingerprint.hasEnrolledFingerprints();
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean phoneCredentialAvailable(Context context) {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isDeviceSecure();
    }
}
