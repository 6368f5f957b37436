/*
 * Runs the app's update flow against an update service reached over HTTPS: publish posts a release
 * manifest, the activity's automatic or manual check reads it, and dialogs offer, download and
 * verify the APK and then hand it to the installer. settle runs an action and waits for threads
 * named calendar-update to end before running the looper, so dialogs are in place when showing
 * searches for them. Installer checks work by setting what the package manager reads from a
 * download, either from a served APK through phoneReads or from a hand-built PackageInfo. The
 * @After hook publishes version 16 again, so the next test's automatic check finds nothing new.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowSystemClock;

/** App updates from the stand-in update service, as MainActivity runs them. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Manifest fields for version 17, also used as the base that the bad cases append to.
     */
    static final String V17 = "\"versionCode\":17,\"versionName\":\"1.3.0\"";
    /**
     * Directory of APKs the update service serves; downloads and signers are compared against
     * these files.
     */
    static final File SERVED = new File("target/backend/update");

    /** Every resume checks automatically: the service goes back to the installed version. */
    @After public void installedIsCurrent() throws Exception { publish("\"versionCode\":16,\"versionName\":\"1.2.2\""); }

    @Test
    public void checkOfferLaterDownloadAndInstall() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        // The installed app gets the signer of the served version-16 APK so that the version-17
        // download can match it.
        installedSignedBy(signers(new File(SERVED, "CyclePetal-16.apk")));
        tap(a, "Settings");
        settle(() -> tap(a, "Check for updates"));
        assertNotNull(showing("You're up to date"));
        inDialog("OK");

        publish(V17);
        settle(() -> tap(a, "Check for updates"));
        Dialog offer = showing("CyclePetal 1.3.0");
        assertNotNull(find(offer.getWindow().getDecorView(), "Calendar sync is faster and more reliable."));
        assertNotNull(find(offer.getWindow().getDecorView(), "Download size · 0.3 MB"));
        press(offer, "Later");
        // After Later, the automatic check that a resume triggers does not show the offer again.
        settle(() -> c.pause().resume());
        assertNull(showing("CyclePetal 1.3.0"));

        settle(() -> tap(a, "Check for updates"));
        // Registered before Download so the package manager reports the served APK's package,
        // version and signer for the file that lands in app-updates.
        phoneReads(17);
        press(showing("CyclePetal 1.3.0"), "Download");
        Dialog progress = showing("Downloading update");
        settle(Phone::idle);
        assertNotNull(find(progress.getWindow().getDecorView(), "Checking the downloaded update…"));
        // Without permission to install packages, the app asks the person to open settings, which
        // starts the unknown-sources screen for a result with request code 112.
        inDialog("Open settings");
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.getAction());
        assertEquals(112, ask.requestCode);
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // The activity is paused before the result arrives, as when the settings screen covers it,
        // and the install intent is started on the following resume.
        c.pause();
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
        settle(c::resume);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.zalmetro.mycalendar.files/app-updates/CyclePetal-17.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Only the read-grant bit is compared, so other flags on the intent don't affect the test.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Querying the provider URI returns the file's row, whose second column holds a size equal
        // to the served APK.
        try (Cursor file = app().getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(new File(SERVED, "CyclePetal-17.apk").length(), file.getLong(1));
        }
    }

    @Test
    public void invalidManifestIsReportedOnManualChecksOnly() throws Exception {
        ActivityController<MainActivity> c = start();
        // Each bad manifest breaks one rule: a fractional versionCode, a two-part versionName, a
        // sha256 of 64 uppercase A characters, a size of zero, and a size one byte over 104857600.
        for (String bad : new String[]{"\"versionCode\":17.5,\"versionName\":\"1.3.0\"", "\"versionCode\":17,\"versionName\":\"1.3\"",
                V17 + ",\"sha256\":\"" + "A".repeat(64) + "\"", V17 + ",\"bytes\":0", V17 + ",\"bytes\":104857601"}) {
            publish(bad);
            settle(() -> Updates.check(c.get(), true));
            assertNotNull(bad, showing("Couldn't check for updates"));
            assertNotNull(bad, showing("Invalid update information"));
            inDialog("OK");
        }
        // When the last bad manifest is still published, the automatic check on resume reports
        // nothing.
        settle(() -> c.pause().resume());
        assertNull(showing("Couldn't check for updates"));
    }

    @Test
    public void downloadNotMatchingSizeOrHashLeavesNoFile() throws Exception {
        MainActivity a = start().get();
        // A wrong hash and a 10485760-byte size that doesn't match the file both fail verification
        // after download, while 1000 bytes gets its own message. Each case must leave app-updates
        // empty.
        for (String[] bad : new String[][]{{"sha256", "\"" + "0".repeat(64) + "\"", "Update verification failed. Please try again."},
                {"bytes", "10485760", "Update verification failed. Please try again."}, {"bytes", "1000", "The update size is invalid"}}) {
            publish(V17 + ",\"" + bad[0] + "\":" + bad[1]);
            settle(() -> Updates.check(a, true));
            press(showing("CyclePetal 1.3.0"), "Download");
            settle(Phone::idle);
            assertNotNull(bad[0], showing("Update failed"));
            assertNotNull(bad[0], showing(bad[2]));
            assertArrayEquals(new String[0], new File(app().getFilesDir(), "app-updates").list());
            inDialog("OK");
        }
    }

    @Test
    public void installerRefusesOtherPackagesOlderVersionsAndOtherSigners() throws Exception {
        Signature x = new Signature(new byte[]{1}), y = new Signature(new byte[]{2});
        // Order of signers doesn't matter, while an extra signer, a different signer, or two empty
        // arrays are all refused.
        assertTrue(UpdateInstaller.sameSigners(new Signature[]{x, y}, new Signature[]{y, x}));
        assertFalse(UpdateInstaller.sameSigners(new Signature[]{x}, new Signature[]{x, y}));
        assertFalse(UpdateInstaller.sameSigners(new Signature[]{x}, new Signature[]{y}));
        assertFalse(UpdateInstaller.sameSigners(new Signature[0], new Signature[0]));
        installedSignedBy(x);
        String me = app().getPackageName();
        File apk = download(17);
        // Each row holds the package name, version code, signer or null for none, and the expected
        // IOException message; a null message means verify must return 17.
        Object[][] cases = {{"com.other", 17, x, "The download is not an update for this app."},
                {me, 16, x, "This update is not newer than your installed app."},
                {me, 17, y, "The update's signing identity does not match your app."},
                {me, 17, null, "The update's signing identity does not match your app."}, {me, 17, x, null}};
        for (Object[] k : cases) {
            PackageInfo p = new PackageInfo();
            p.packageName = (String) k[0];
            p.setLongVersionCode((Integer) k[1]);
            // A null signer leaves signingInfo unset on the PackageInfo.
            shadowOf(app().getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), k[2] == null ? p : signed(p, (Signature) k[2]));
            try {
                assertEquals(17, UpdateInstaller.verify(app(), apk));
                assertNull(k[3]);
            } catch (IOException e) {
                assertEquals(k[3], e.getMessage());
            }
        }
    }

    @Test
    public void backAndCancelDeferAutomaticOffersForSixHours() throws Exception {
        publish("\"versionCode\":18,\"versionName\":\"1.4.0\"");
        start();
        // Back on an automatic offer defers it: a minute of idle time doesn't bring it back, but
        // moving the clock six hours does.
        showing("CyclePetal 1.4.0").onBackPressed();
        settle(() -> idle(60_000));
        assertNull(showing("CyclePetal 1.4.0"));
        ShadowSystemClock.advanceBy(Duration.ofHours(6));
        settle(Phone::idle);
        press(showing("CyclePetal 1.4.0"), "Download");
        // Cancelling the download removes the partial file and, like Back, defers the offer
        // without showing a failure dialog.
        press(showing("Downloading update"), "Cancel");
        settle(Phone::idle);
        assertArrayEquals(new String[0], new File(app().getFilesDir(), "app-updates").list());
        settle(() -> idle(60_000));
        assertNull(showing("CyclePetal 1.4.0"));
        assertNull(showing("Update failed"));
    }

    /** Publishes a release on the stand-in; fields beyond versionCode and versionName go into its manifest as given. */
    static void publish(String fields) throws Exception {
        // The admin endpoint must answer 200, so a failed publish stops the test here.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://backend.example/admin/release").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{" + fields + "}").getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }

    /** A welcomed person opens the app; its automatic check has answered. */
    static ActivityController<MainActivity> start() throws Exception {
        store().setting("welcomed", true);
        ActivityController<MainActivity> c = launch();
        // Waiting here lets the automatic check on the first resume finish before the test starts.
        settle(Phone::idle);
        return c;
    }

    /** Does what starts a check or download, waits for the app's update workers, then shows their answer. */
    static void settle(Runnable start) throws Exception {
        start.run();
        idle();
        // Polls up to 300 times at 50 ms, about 15 seconds, while any live thread's name starts
        // with calendar-update. The idle after it delivers what those threads posted to the main
        // looper.
        for (int i = 0; i < 300 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("calendar-update")); i++) Thread.sleep(50);
        idle();
    }

    static Dialog showing(String text) {
        // Only dialogs still showing count, since the shadow keeps every dialog ever shown;
        // returns null when none contains the text.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return d;
        return null;
    }

    /** Taps a button of an update sheet; its answer waits for the next idle. */
    static void press(Dialog sheet, String label) { find(sheet.getWindow().getDecorView(), label).performClick(); }

    static File download(int code) { return new File(app().getFilesDir(), "app-updates/CyclePetal-" + code + ".apk"); }

    /** The signer a phone reads from a signed APK's v1 signature. */
    static Signature[] signers(File apk) throws Exception {
        try (JarFile jar = new JarFile(apk)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            // JarFile reports an entry's certificates only after its bytes are read in full, so
            // the stream is drained first and then the first certificate is used.
            jar.getInputStream(manifest).readAllBytes();
            return new Signature[]{new Signature(manifest.getCertificates()[0].getEncoded())};
        }
    }

    static PackageInfo signed(PackageInfo info, Signature... signers) {
        info.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signers);
        return info;
    }

    static void installedSignedBy(Signature... signers) {
        // Edits the installed package's info in place so later signature lookups see these
        // signers.
        signed(shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()), signers);
    }

    /** What the phone's package manager reads from the download: package and version by its parser, the signer from its signature. */
    static void phoneReads(int code) throws Exception {
        File served = new File(SERVED, "CyclePetal-" + code + ".apk");
        PackageManager pm = app().getPackageManager();
        // Parses the served APK with the package manager, attaches the signer read from its jar
        // signature, and registers that result for the download's path.
        shadowOf(pm).setPackageArchiveInfo(download(code).getAbsolutePath(), signed(pm.getPackageArchiveInfo(served.getAbsolutePath(), 0), signers(served)));
    }
}
