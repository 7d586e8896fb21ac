/*
 * Encodes and decodes standard Base64 (A-Z, a-z, 0-9, '+', '/', with '=' padding) between byte
 * arrays and strings. Both directions share one 65-entry alphabet whose index 64 is the padding
 * char, and a reverse table built once at class load maps ASCII chars back to those indices.
 */
package de.dorrevia.mtext.afpbox.internal.common;

import java.util.Arrays;

/**
 * Contains some simple base64 decoding/encoding methods.
 */
public class Base64Util
{
    // value range: 0-64, where 64 is the padding char '='
    private static final char[] MAP_INT_TO_BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

    /**
     * Index type: Char, range 0-127 (the ASCII code range)
     * Value type: Index of char in MAP_INT_TO_BASE64 (0-64), or -1
     */
    private static final int[] MAP_BASE64_TO_INT = new int[128];

    static
    {
        // -1 marks every ASCII char outside the alphabet, and decoding rejects those.
        Arrays.fill(MAP_BASE64_TO_INT, -1);
        for (int i = 0; i < MAP_INT_TO_BASE64.length; i++)
        {
            MAP_BASE64_TO_INT[MAP_INT_TO_BASE64[i]] = i;
        }
    }

    private Base64Util()
    {
        // static functions only
    }

    public static byte[] decodeBase64String(String input)
    {
        // input must be padded using '=' to be a valid length multiple of 4
        if (input.length() % 4 != 0)
        {
            throw new IllegalArgumentException("Invalid base64 input: Illegal length");
        }

        // Output size is 3 bytes per 4 chars minus one per char from the first '=' on, e.g. "TWE="
        // gives 3 - 1 = 2 bytes; empty input gives an empty array.
        byte[] decoded = new byte[input.length() * 3 / 4 - (input.indexOf('=') > 0 ? input.length() - input.indexOf('=') : 0)];
        char[] chars = input.toCharArray();
        int outputIndex = 0;
        int[] buffer = new int[4];
        for (int i = 0; i < chars.length; i += 4)
        {
            // Checked before the lookups because the reverse table has only 128 entries.
            if (chars[i] >= 0x80 || chars[i + 1] >= 0x80 || chars[i + 2] >= 0x80 || chars[i + 3] >= 0x80)
            {
                throw new IllegalArgumentException("Invalid base64 input: Non-ASCII character found");
            }

            buffer[0] = MAP_BASE64_TO_INT[chars[i]];
            buffer[1] = MAP_BASE64_TO_INT[chars[i + 1]];
            buffer[2] = MAP_BASE64_TO_INT[chars[i + 2]];
            buffer[3] = MAP_BASE64_TO_INT[chars[i + 3]];

            if (buffer[0] < 0 || buffer[1] < 0 || buffer[2] < 0 || buffer[3] < 0)
            {
                throw new IllegalArgumentException("Invalid base64 input: Non-Base64 character found");
            }

            // Worked example "TWE=": indices 19, 22, 4, 64 give (19<<2)|(22>>4) = 77 'M', then
            // (22<<4)|(4>>2) = 353, which the byte cast cuts to 0x61 'a'; index 64 in the last
            // slot ends the group.
            decoded[outputIndex++] = (byte) ((buffer[0] << 2) | (buffer[1] >> 4));

            if (buffer[2] < 64)
            {
                decoded[outputIndex++] = (byte) ((buffer[1] << 4) | (buffer[2] >> 2));
                if (buffer[3] < 64)
                {
                    decoded[outputIndex++] = (byte) ((buffer[2] << 6) | buffer[3]);
                }
            }
        }

        return decoded;
    }

    public static String encodeBase64String(byte[] bytes)
    {
        StringBuilder out = new StringBuilder(bytes.length * 4 / 3);
        for (int i = 0; i < bytes.length; i += 3)
        {
            // Masking before shifting keeps negative bytes from sign-extending; a trailing group
            // of one byte ends with "==" and one of two bytes with "=", so "Ma" encodes back to
            // "TWE=".
            int buffer = (bytes[i] & 0xFC) >> 2;
            out.append(MAP_INT_TO_BASE64[buffer]);
            buffer = (bytes[i] & 0x03) << 4;
            if (i + 1 < bytes.length)
            {
                buffer |= (bytes[i + 1] & 0xF0) >> 4;
                out.append(MAP_INT_TO_BASE64[buffer]);
                buffer = (bytes[i + 1] & 0x0F) << 2;
                if (i + 2 < bytes.length)
                {
                    buffer |= (bytes[i + 2] & 0xC0) >> 6;
                    out.append(MAP_INT_TO_BASE64[buffer]);
                    buffer = bytes[i + 2] & 0x3F;
                    out.append(MAP_INT_TO_BASE64[buffer]);
                }
                else
                {
                    out.append(MAP_INT_TO_BASE64[buffer]);
                    out.append('=');
                }
            }
            else
            {
                out.append(MAP_INT_TO_BASE64[buffer]);
                out.append("==");
            }
        }

        return out.toString();
    }
}
