/*
 * Converts between byte arrays and standard Base64 text that uses the alphabet ending in '+' and
 * '/' with '=' as padding. A static reverse table maps each ASCII character to its index in the
 * alphabet. '=' sits at index 64, and the decoder uses that value to tell how many bytes a
 * four-character group yields. Encoding reads three input bytes at a time and writes four
 * characters.
 */
package de.dorrevia.mtext.afpbox.internal.common;

import java.util.Arrays;

public class Base64Util {
    private static final char MAP_INT_TO_BASE64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
            .toCharArray();
    private static final int MAP_BASE64_TO_INT[];

    static {
        // The table covers only ASCII; any character not in the alphabet keeps -1.
        MAP_BASE64_TO_INT = new int[128];
        Arrays.fill(MAP_BASE64_TO_INT, -1);
        for (int i = 0; i < MAP_INT_TO_BASE64.length; i++)
            MAP_BASE64_TO_INT[MAP_INT_TO_BASE64[i]] = i;
    }

    private Base64Util() {
    }

    /**
     * Decodes a Base64 string into a byte array.
     *
     * @param input The Base64 string to be decoded
     * @return The byte array with binary data
     */
    public static byte[] decodeBase64String(String input) {
        if (input.length() % 4 != 0)
            throw new IllegalArgumentException("Invalid base64 input: Illegal length");

        // Three bytes per four characters, less one for each character from the first '=' to the
        // end; for example, "QQ==" gives 3 - 2 = 1 byte.
        byte decoded[] = new byte[(input.length() * 3) / 4
                - (input.indexOf('=') > 0 ? (input.length() - input.indexOf('=')) : 0)];
        char[] inChar = input.toCharArray();
        int j = 0;
        int b[] = new int[4];
        for (int i = 0; i < inChar.length;) {
            // This check must come before the lookups, because a character of 128 or more would
            // index past the 128-entry table.
            if ((inChar[i] >= 128) || (inChar[i + 1] >= 128) || (inChar[i + 2] >= 128) || (inChar[i + 3] >= 128))
                throw new IllegalArgumentException("Invalid base64 input: Non-ASCII character found");

            b[0] = MAP_BASE64_TO_INT[inChar[i]];
            b[1] = MAP_BASE64_TO_INT[inChar[i + 1]];
            b[2] = MAP_BASE64_TO_INT[inChar[i + 2]];
            b[3] = MAP_BASE64_TO_INT[inChar[i + 3]];
            if ((b[0] < 0) || (b[1] < 0) || (b[2] < 0) || (b[3] < 0))
                throw new IllegalArgumentException("Invalid base64 input: Non-Base64 character found");

            decoded[j++] = (byte) ((b[0] << 2) | (b[1] >> 4));
            // A value of 64 means '='; for example, "QQ==" maps to 16,16,64,64, so only
            // (16<<2)|(16>>4) = 65 is written.
            if (b[2] < 64) {
                decoded[j++] = (byte) ((b[1] << 4) | (b[2] >> 2));
                if (b[3] < 64)
                    decoded[j++] = (byte) ((b[2] << 6) | b[3]);
            }
            i += 4;
        }
        return decoded;
    }

    /**
     * Converts a byte array into a Base64 string.
     *
     * @param bytes The byte array
     * @return The resulting Base64 string
     */
    public static String encodeBase64String(byte[] bytes) {
        // The capacity is only an estimate, because the builder grows as needed.
        StringBuilder out = new StringBuilder(bytes.length * 4 / 3);
        for (int i = 0; i < bytes.length; i += 3) {
            // The top six bits of the first byte form one character, and its low two bits carry
            // into the next index.
            int b = (bytes[i] & 0xFC) >> 2;
            out.append(MAP_INT_TO_BASE64[b]);
            b = (bytes[i] & 0x03) << 4;
            if (i + 1 < bytes.length) {
                b |= (bytes[i + 1] & 0xF0) >> 4;
                out.append(MAP_INT_TO_BASE64[b]);
                b = (bytes[i + 1] & 0x0F) << 2;
                if (i + 2 < bytes.length) {
                    b |= (bytes[i + 2] & 0xC0) >> 6;
                    out.append(MAP_INT_TO_BASE64[b]);
                    b = bytes[i + 2] & 0x3F;
                    out.append(MAP_INT_TO_BASE64[b]);
                } else {
                    out.append(MAP_INT_TO_BASE64[b]);
                    out.append('=');
                }
            } else {
                // A single trailing byte yields two characters plus "==".
                out.append(MAP_INT_TO_BASE64[b]);
                out.append("==");
            }
        }
        return out.toString();
    }
}
