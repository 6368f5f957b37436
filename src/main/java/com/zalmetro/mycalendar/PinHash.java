/*
 * Turns a PIN of 4 to 8 digits into a PBKDF2 verifier string and checks a PIN against one. create
 * and verify share derive and the text format algorithm:iterations:salt-hex:hash-hex, so verify
 * recomputes with exactly the salt, algorithm and iteration count that create stored.
 */
package com.zalmetro.mycalendar;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class PinHash {
    static String create(String pin) throws Exception {
        if (!pin.matches("[0-9]{4,8}")) {
            throw new IllegalArgumentException("Choose a PIN with 4 to 8 digits.");
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String algorithm = "PBKDF2WithHmacSHA256";
        // The SHA-256 variant is tried first, and SHA-1 is used only when the platform lacks it;
        // the chosen name is stored so verify uses the same one.
        try {
            SecretKeyFactory.getInstance(algorithm);
        } catch (NoSuchAlgorithmException unavailable) {
            algorithm = "PBKDF2WithHmacSHA1";
        }
        int iterations = 120000;
        return algorithm + ":" + iterations + ":" + hex(salt) + ":"
                + hex(derive(pin, salt, iterations, algorithm));
    }

    static boolean verify(String pin, String encoded) throws Exception {
        if (!pin.matches("[0-9]{4,8}")) return false;
        String[] parts = encoded.split(":");
        // A verifier with the wrong shape or an unknown algorithm returns false, but a non-numeric
        // iteration field or non-hex characters still throw from the parsing calls.
        if (parts.length != 4 || !parts[0].matches("PBKDF2WithHmacSHA(1|256)")) return false;
        int iterations = Integer.parseInt(parts[1]);
        // Iteration counts outside 100000 to 600000 are rejected before any derivation runs.
        if (iterations < 100000 || iterations > 600000) return false;
        byte[] expected = unhex(parts[3]);
        byte[] actual = derive(pin, unhex(parts[2]), iterations, parts[0]);
        return MessageDigest.isEqual(expected, actual);
    }

    private static byte[] derive(String pin, byte[] salt, int iterations, String algorithm)
            throws Exception {
        // Derives a 256-bit key; clearPassword wipes the spec's copy of the PIN characters even
        // when derivation throws.
        PBEKeySpec specification = new PBEKeySpec(pin.toCharArray(), salt, iterations, 256);
        try {
            return SecretKeyFactory.getInstance(algorithm).generateSecret(specification).getEncoded();
        } finally {
            specification.clearPassword();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff gives 00 to ff for negative bytes instead of a sign-extended value.
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    private static byte[] unhex(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("Invalid PIN verifier");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
