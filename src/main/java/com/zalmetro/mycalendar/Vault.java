/*
 * Encrypts string values with an AES-GCM key kept in AndroidKeyStore and stores each one as a file
 * in the app's files folder through AtomicFile. The key is created the first time it is used and
 * then reused under the same alias. write and read are synchronized on the instance, and the file
 * layout that write produces is the one read expects.
 */
package com.zalmetro.mycalendar;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM storage whose key never leaves AndroidKeyStore. */
public final class Vault {
    private final Context context;

    public Vault(Context context) {
        // The application context is kept, so the Vault does not hold an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Loads the keystore and generates the GCM key with no padding only when the alias is missing.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        String name = context.getPackageName() + ".vault.v1";
        if (!store.containsAlias(name)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(name,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(name, null);
    }

    /**
     * The cipher is started without an IV, so it provides one, read back through getIV. Encrypting
     * before the file is opened means a failed encryption leaves the old file untouched. failWrite
     * abandons a half-written file so the previous contents stay.
     */
    public synchronized void write(String fileName, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), fileName));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            // Layout: IV length byte, IV, ciphertext with tag.
            out.write(cipher.getIV().length);
            out.write(cipher.getIV());
            out.write(encrypted);
            file.finishWrite(out);
        } catch (Exception e) {
            if (out != null) file.failWrite(out);
            throw e;
        }
    }

    /**
     * Returns null when the file does not exist.
     */
    public synchronized String read(String fileName) throws Exception {
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), fileName));
        if (!file.getBaseFile().exists()) return null;
        byte[] blob = file.readFully();
        // Masked to read the length byte as unsigned.
        int ivLength = blob[0] & 0xFF;
        // This requires a 12-byte IV and at least 29 bytes in total: the length byte, the IV and
        // the 16-byte tag, which is all that an empty value leaves.
        if (ivLength != 12 || blob.length < ivLength + 17)
            throw new IllegalStateException("Invalid encrypted storage");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(),
            new GCMParameterSpec(128, blob, 1, ivLength));
        // The ciphertext starts at offset 13. A 40-byte blob gives 27 bytes, which is a 16-byte
        // tag and 11 bytes of plaintext. A failed tag check throws.
        byte[] decrypted = cipher.doFinal(blob, ivLength + 1, blob.length - 1 - ivLength);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    public void delete(String fileName) {
        // AtomicFile.delete removes both the file and its backup copy.
        new AtomicFile(new File(context.getFilesDir(), fileName)).delete();
    }
}
