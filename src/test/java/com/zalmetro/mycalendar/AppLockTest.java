/*
 * Drives the app lock through the screens and through AppLock directly: setting, changing and
 * turning off a PIN, fingerprint unlock, back-off after repeated wrong PINs, and recovery through
 * the device screen lock. Lock state lives in storage that a new AppLock(app()) reads, so tests
 * check results by building a fresh AppLock rather than reading the screen. stored writes a lock
 * record as JSON into the Vault, so a test can start from a chosen failure count and block time.
 * encode builds hash strings in the algorithm:iterations:salt:hash form that PinHash.verify is
 * given.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import java.math.BigInteger;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The app lock page, the unlock screen at start, fingerprint and a forgotten PIN. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * Arguments come in label and value pairs, and each value is typed into the field with that
     * label.
     */
    static void fill(MainActivity a, String... labelsAndValues) {
        for (int i = 0; i < labelsAndValues.length; i += 2) type(a.body, labelsAndValues[i], labelsAndValues[i + 1]);
    }

    /**
     * Saves PIN 2468 and the fingerprint choice before the activity starts, so the app opens on
     * its unlock screen.
     */
    static MainActivity locked(boolean fingerprint) throws Exception {
        AppLock lock = new AppLock(app());
        lock.setPin("2468");
        lock.setBiometric(fingerprint);
        return welcomed();
    }

    static void enter(MainActivity a, String pin) throws Exception {
        type(a.body, "Your PIN", pin);
        View unlock = find(a.body, "Unlock");
        tap(a, "Unlock");
        // Unlock stays disabled while the check runs, so this polls up to 200 times at 20 ms,
        // about four seconds, and runs the main looper each time until the button is enabled
        // again.
        for (int i = 0; i < 200 && !unlock.isEnabled(); i++) { Thread.sleep(20); idle(); }
    }

    @Test
    public void pinIsSetChangedAndTurnedOffOnTheAppLockPage() throws Exception {
        MainActivity a = welcomed();
        tap(a, "Settings");
        tap(a, "App lock");
        fill(a, "Choose a PIN", "1234", "Confirm PIN", "1243");
        tap(a, "Enable app lock");
        assertEquals("The two PINs don't match.", toast());
        fill(a, "Choose a PIN", "123", "Confirm PIN", "123");
        tap(a, "Enable app lock");
        assertEquals("Choose a PIN with 4 to 8 digits.", toast());
        fill(a, "Choose a PIN", "1234", "Confirm PIN", "1234");
        tap(a, "Enable app lock");
        assertTrue(new AppLock(app()).enabled());
        ShadowBiometricManager biometrics = Shadow.extract(a.getSystemService(BiometricManager.class));
        // While the shadow reports that biometrics can't authenticate, turning on fingerprint is
        // refused with a toast.
        biometrics.setCanAuthenticate(false);
        tap(a, "Fingerprint unlock");
        assertEquals("Set up a fingerprint in your phone settings first.", toast());
        biometrics.setCanAuthenticate(true);
        tap(a, "Fingerprint unlock");
        assertTrue(new AppLock(app()).biometric());
        // Fields keep their text between taps, so after the wrong current PIN only that field is
        // retyped before Change PIN succeeds.
        fill(a, "Current PIN", "9999", "New PIN", "5678", "Confirm PIN", "5678");
        tap(a, "Change PIN");
        assertEquals("Your current PIN didn't match.", toast());
        fill(a, "Current PIN", "1234");
        tap(a, "Change PIN");
        assertTrue(new AppLock(app()).check("5678"));
        fill(a, "Current PIN", "5678");
        tap(a, "Turn off app lock");
        assertFalse(new AppLock(app()).enabled());
    }

    @Test
    public void unlockAtStartBacksOffAfterFiveWrongPins() throws Exception {
        MainActivity a = locked(false);
        enter(a, "1111");
        assertTrue(shows(a, "That PIN didn't match. Try again."));
        // Four more wrong PINs make five failures, so even the correct PIN on the next try is
        // refused with a 30 second wait and the activity stays locked.
        for (int i = 0; i < 4; i++) enter(a, "1111");
        enter(a, "2468");
        assertTrue(shows(a, "Try again in 30 seconds."));
        assertTrue(a.locked);
    }

    @Test
    public void fingerprintUnlocksTheApp() throws Exception {
        MainActivity a = locked(true);
        tap(a, "Use fingerprint");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertNotNull(a.body.findViewWithTag("today-cycle-card"));
    }

    @Test
    public void forgottenPinIsRecoveredThroughThePhonesScreenLock() throws Exception {
        MainActivity a = locked(false);
        tap(a, "Forgot PIN?");
        assertTrue(toast().endsWith("Your PIN cannot be recovered."));
        // Once the device reports a secure screen lock, Forgot PIN starts a confirmation activity
        // for a result with request code 417. Answering RESULT_OK opens the change form without
        // the Current PIN field.
        shadowOf(a.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        tap(a, "Forgot PIN?");
        IntentForResult confirm = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(417, confirm.requestCode);
        shadowOf(a).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        idle();
        assertFalse(shows(a, "Current PIN"));
        fill(a, "New PIN", "1357", "Confirm PIN", "1357");
        tap(a, "Change PIN");
        assertTrue(new AppLock(app()).check("1357"));
        // After the reset the Current PIN field returns, so skipping it applies to one change
        // only.
        assertTrue(shows(a, "Current PIN"));
    }

    static AppLock stored(String hash, int failures, long blockedUntil) throws Exception {
        new Vault(app()).write("app-lock.enc", new JSONObject().put("enabled", true).put("pin", hash)
                .put("failures", failures).put("blockedUntil", blockedUntil).toString());
        return new AppLock(app());
    }

    @Test
    public void backOffGrowsEveryFiveFailuresAndASuccessClearsIt() throws Exception {
        String hash = PinHash.create("2468");
        // Each pair is the stored failure count and the wait after one more failure: 3 goes to 4
        // with no wait, 4 to 5 waits 30, 9 to 10 waits 60, 14 to 15 waits 120, 19 to 20 waits 240,
        // and from 24 up the wait stays at 300.
        for (int[] step : new int[][]{{3, 0}, {4, 30}, {9, 60}, {14, 120}, {19, 240}, {24, 300}, {60, 300}}) {
            AppLock lock = stored(hash, step[0], 0);
            assertFalse(lock.check("1111"));
            assertEquals(step[1], lock.waitSeconds());
        }
        // The last loop pass left a record with 61 failures and an active block, so a fresh
        // AppLock throws even for the right PIN and puts the wait in the message.
        try {
            new AppLock(app()).check("2468");
            fail("checked while blocked");
        } catch (IllegalArgumentException blocked) {
            assertEquals("Try again in 300 seconds.", blocked.getMessage());
        }
        // A block time already in the past lets the check run, and success clears the count, so
        // the next wrong PIN is a single failure with no wait.
        AppLock lock = stored(hash, 61, System.currentTimeMillis() - 1);
        assertTrue(lock.check("2468"));
        assertFalse(lock.check("1111"));
        assertEquals(0, lock.waitSeconds());
    }

    static String encode(String algorithm, int iterations, String pin) throws Exception {
        // Hashes with a fixed 16-byte salt into a 256-bit key, written as 32 hex salt digits and
        // 64 zero-padded hex hash digits.
        byte[] hash = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(pin.toCharArray(), new byte[16], iterations, 256)).getEncoded();
        return algorithm + ":" + iterations + ":" + "00".repeat(16) + ":" + String.format("%064x", new BigInteger(1, hash));
    }

    @Test
    public void pinHashRefusesBadPinsAndStoredValues() throws Exception {
        String stored = PinHash.create("2468");
        assertTrue(PinHash.verify("2468", stored));
        assertFalse(PinHash.verify("2469", stored));
        // A SHA1 hash at 100000 iterations still verifies, while a PIN with a non-digit, iteration
        // counts of 99999 or 600001, SHA512, and an empty stored value are all refused.
        assertTrue(PinHash.verify("2468", encode("PBKDF2WithHmacSHA1", 100000, "2468")));
        assertFalse(PinHash.verify("24a8", encode("PBKDF2WithHmacSHA256", 100000, "24a8")));
        assertFalse(PinHash.verify("2468", encode("PBKDF2WithHmacSHA256", 99999, "2468")));
        assertFalse(PinHash.verify("2468", encode("PBKDF2WithHmacSHA256", 600001, "2468")));
        assertFalse(PinHash.verify("2468", encode("PBKDF2WithHmacSHA512", 100000, "2468")));
        assertFalse(PinHash.verify("2468", ""));
    }
}
