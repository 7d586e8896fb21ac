/*
 * Computes a lowercase hexadecimal MD5 checksum over a sequence of strings.
 */
package de.dorrevia.mtext.tonic.docx.utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    private HashUtils() {}

    @SuppressFBWarnings("SECMD5")
    public static String makeChecksumHashOfStrings(final String... strings) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            for (final String string : strings) {
                md.update(string.getBytes(StandardCharsets.UTF_8));
            }
            final byte[] digest = md.digest();
            return printHexBinary(digest).toLowerCase();
        } catch (final NoSuchAlgorithmException exc) {
            // Every Java platform is required to provide MD5, so this branch is not expected to
            // run.
            throw new IllegalStateException(exc);
        }
    }

    private static final char[] hexCode = "0123456789ABCDEF".toCharArray();

    private static String printHexBinary(final byte[] data) {
        final StringBuilder hex = new StringBuilder(data.length * 2);
        for (final byte b : data) {
            // The mask after the shift drops sign extension: byte 0xFF (-1) gives index 15 for
            // both nibbles, so 'FF'.
            hex.append(hexCode[(b >> 4) & 0xF]);
            hex.append(hexCode[(b & 0xF)]);
        }
        return hex.toString();
    }
}
