/*
 * Checks that a downloaded APK is a newer build of this same app with the same signing
 * certificates, then builds the intent that hands it to the system installer. verify is meant to
 * run before intent; every rejection is an IOException carrying a message for the user. Both steps
 * read signing data through signatureFlags and signers so that Android P and later use the newer
 * signing API.
 */
package com.zalmetro.mycalendar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.security.MessageDigest;

final class UpdateInstaller {
    /**
     * From Android P the signing-certificate flag is needed to fill signingInfo; older releases
     * fill the signatures field instead.
     */
    static int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    @SuppressWarnings("deprecation")
    static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Returns null when signingInfo is absent, which sameSigners then treats as a
            // mismatch.
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    static boolean sameSigners(Signature[] first, Signature[] second) {
        // Null, empty or different-length sets never match.
        if (first == null || second == null || first.length == 0 || first.length != second.length) return false;
        for (Signature one : first) {
            boolean matched = false;
            // Each certificate in first must equal some certificate in second byte for byte, so
            // the order may differ: {A, B} matches {B, A}.
            for (Signature two : second) matched |= MessageDigest.isEqual(one.toByteArray(), two.toByteArray());
            if (!matched) return false;
        }
        return true;
    }

    static long verify(Context context, File apk) throws Exception {
        PackageManager packages = context.getPackageManager();
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), signatureFlags());
        PackageInfo candidate = packages.getPackageArchiveInfo(apk.getAbsolutePath(), signatureFlags());
        // A file that cannot be parsed as a package yields null and is rejected here with the
        // wrong-app message.
        if (candidate == null || !context.getPackageName().equals(candidate.packageName)) {
            throw new java.io.IOException("The download is not an update for this app.");
        }
        // From P the long version code is read, which also includes the major version; older
        // releases have only the int code.
        long current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.getLongVersionCode() : installed.versionCode;
        long incoming = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.getLongVersionCode() : candidate.versionCode;
        // The version must be strictly higher: installed 41 and incoming 41 is rejected.
        if (incoming <= current) throw new java.io.IOException("This update is not newer than your installed app.");
        if (!sameSigners(signers(installed), signers(candidate))) {
            throw new java.io.IOException("The update's signing identity does not match your app.");
        }
        return incoming;
    }

    static Intent intent(Context context, File verified) throws Exception {
        Uri uri;
        // Before Android N the installer gets a file URI, so the APK is copied into app-specific
        // external storage and its SHA-256 is compared against the verified file before use.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            File directory = context.getExternalFilesDir("app-updates");
            if (directory == null) throw new java.io.IOException("Android's installer needs available device storage.");
            if (!directory.exists() && !directory.mkdirs()) throw new java.io.IOException("Couldn't prepare the update for Android's installer.");
            File installerCopy = new File(directory, verified.getName());
            copy(verified, installerCopy);
            if (!MessageDigest.isEqual(digest(verified), digest(installerCopy))) {
                throw new java.io.IOException("The installation copy did not pass verification.");
            }
            uri = Uri.fromFile(installerCopy);
        } else {
            // From N onward the installer receives a content URI for the verified file instead of
            // a file path.
            uri = ShareProvider.uri(context, verified);
        }
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static void copy(File source, File destination) throws java.io.IOException {
        try (java.io.InputStream input = new java.io.FileInputStream(source);
             java.io.FileOutputStream output = new java.io.FileOutputStream(destination)) {
            byte[] buffer = new byte[32 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            // Forces the copy onto storage before the caller hashes it.
            output.getFD().sync();
        }
    }

    private static byte[] digest(File file) throws Exception {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream input = new java.io.FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            // Hashes the whole file in 32 KiB chunks, so memory use stays flat regardless of APK
            // size.
            for (int read; (read = input.read(buffer)) != -1; ) md.update(buffer, 0, read);
        }
        return md.digest();
    }
}
