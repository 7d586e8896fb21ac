package de.dorrevia.mtext.afpbox.internal.common;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * All multi-byte accessors are big endian: the byte at offset is the most significant.
 */
public class ByteArrayUtil {
    private ByteArrayUtil() {
    }

    /**
     * Gets an unsigned byte from the given byte array.
     *
     * @param bytes The byte array
     * @param offset The start of the value
     * @return The unsigned 8 bit value from offset (1 byte)
     */
    public static int getByte(byte[] bytes, int offset) {
        // Masking undoes sign extension, so the result is 0 to 255.
        return ((int) bytes[offset]) & 0xff;
    }

    /**
     * Sets 1 unsigned byte value in the given byte array.
     *
     * @param bytes The byte array
     * @param offset The start of the value
     * @param value The value that should be set (must be int within 0 and 255)
     */
    public static void setByte(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
    }

    /**
     * Gets an unsigned word from the given byte array.
     *
     * @param bytes The byte array
     * @param offset The start of the value
     * @return The unsigned 16 bit value from offset (2 byte)
     */
    public static int getWord(byte[] bytes, int offset) {
        return (getByte(bytes, offset) << 8) | getByte(bytes, offset + 1);
    }

    /**
     * Gets a signed short from the given byte array.
     *
     * @param bytes The byte array
     * @param offset The start of the value
     * @return The signed 16 bit value from offset (2 byte)
     */
    public static int getShort(byte[] bytes, int offset) {
        // The first byte stays signed, so its sign carries into the result, giving -32768 to
        // 32767.
        return (bytes[offset] << 8) | getByte(bytes, offset + 1);
    }

    /**
     * Sets a word with 2 unsigned byte values in the given byte array.
     *
     * @param bytes The byte array
     * @param offset The start of the value
     * @param value The value that should be set (must be int within 0 and 65535)
     */
    public static void setWord(byte[] bytes, int offset, int value) {
        setByte(bytes, offset, (value >>> 8) & 0xFF);
        setByte(bytes, offset + 1, value & 0xFF);
    }

    public static int get3BytesUnsigned(byte[] bytes, int offset) {
        return (getByte(bytes, offset) << 16) | (getByte(bytes, offset + 1) << 8) | getByte(bytes, offset + 2);
    }

    public static int get3BytesSigned(byte[] bytes, int offset) {
        // Same scheme as getShort: X'FFFFFF' gives -1, X'7FFFFF' gives 8388607.
        return (bytes[offset] << 16) | (getByte(bytes, offset + 1) << 8) | getByte(bytes, offset + 2);
    }

    public static void set3Bytes(byte[] bytes, int offset, int value) {
        setByte(bytes, offset, (value >>> 16) & 0xFF);
        setByte(bytes, offset + 1, (value >>> 8) & 0xFF);
        setByte(bytes, offset + 2, value & 0xFF);
    }

    /**
     * Gets an unsigned double word from the given byte array.
     *
     * @param bytes The byte array
     * @param offset The start of the value
     * @return The unsigned 32 bit value from offset (4 byte)
     */
    public static long getDWord(byte[] bytes, int offset) {
        // Only the top byte needs the long cast; shifted by 24 as an int it would turn negative
        // for values from 0x80000000 up.
        return (((long) getByte(bytes, offset)) << 24) | (getByte(bytes, offset + 1) << 16)
                | (getByte(bytes, offset + 2) << 8) | getByte(bytes, offset + 3);
    }

    /**
     * Gets a signed integer from the given byte array.
     *
     * @param bytes The byte array
     * @param offset The start of the value
     * @return The signed 32 bit value from offset (4 byte)
     */
    public static int getInt(byte[] bytes, int offset) {
        return (bytes[offset] << 24) | (getByte(bytes, offset + 1) << 16) | (getByte(bytes, offset + 2) << 8)
                | getByte(bytes, offset + 3);
    }

    /**
     * Sets a double word (= 4 byte) value in the given byte array. The double word is composed of 4 byte
     * maintaining the byte order and assuming big endian.
     *
     * @param bytes The byte array
     * @param offset The offset within the byte array
     * @param value The value to be set, must be within [0, 0xffffffffL]
     */
    public static void setDWord(byte[] bytes, int offset, long value) {
        // Keeps only the low 32 bits; 0xFFFFFFFFL is written as X'FFFFFFFF'.
        setDWord(bytes, offset, (int) value);
    }

    /**
     * Sets a double word (= 4 byte) value in the given byte array. The double word is composed of 4 byte
     * maintaining the byte order and assuming big endian.
     *
     * @param bytes The byte array
     * @param offset The offset within the byte array
     * @param value The value to be set
     */
    public static void setDWord(byte[] bytes, int offset, int value) {
        setByte(bytes, offset, (value >>> 24) & 0xFF);
        setByte(bytes, offset + 1, (value >>> 16) & 0xFF);
        setByte(bytes, offset + 2, (value >>> 8) & 0xFF);
        setByte(bytes, offset + 3, value & 0xFF);
    }

    public static long getLong(byte[] bytes, int offset) {
        // The long cast is needed down to the shift by 24; the smaller shifts stay positive as
        // ints.
        return (((long) getByte(bytes, offset)) << 56) | (((long) getByte(bytes, offset + 1)) << 48)
                | (((long) getByte(bytes, offset + 2)) << 40) | (((long) getByte(bytes, offset + 3)) << 32)
                | (((long) getByte(bytes, offset + 4)) << 24) | (getByte(bytes, offset + 5) << 16) | (getByte(bytes, offset + 6) << 8)
                | getByte(bytes, offset + 7);
    }

    public static void setQWord(byte[] bytes, int offset, long value) {
        setByte(bytes, offset, ((int) (value >>> 56)) & 0xFF);
        setByte(bytes, offset + 1, ((int) (value >>> 48)) & 0xFF);
        setByte(bytes, offset + 2, ((int) (value >>> 40)) & 0xFF);
        setByte(bytes, offset + 3, ((int) (value >>> 32)) & 0xFF);
        setByte(bytes, offset + 4, ((int) (value >>> 24)) & 0xFF);
        setByte(bytes, offset + 5, ((int) (value >>> 16)) & 0xFF);
        setByte(bytes, offset + 6, ((int) (value >>> 8)) & 0xFF);
        setByte(bytes, offset + 7, ((int) value) & 0xFF);
    }

    /**
     * Returns null rather than an empty array when the range holds only padding or offset is at or
     * past the end.
     */
    public static byte[] getPaddedBytes(byte[] bytes, int offset, int length, byte padding) {
        // Cut away padding at the end
        length = Math.min(length, bytes.length - offset);
        while (length > 0 && bytes[offset + length - 1] == padding)
            --length;

        // If there is still content, return that
        if (length > 0)
            return Arrays.copyOfRange(bytes, offset, offset + length);
        return null;
    }

    public static void setPaddedBytes(byte[] bytes, int offset, int length, byte[] padding, byte[] value)
            throws AFPException {
        // A value longer than the field is rejected before anything is written.
        if (value.length > length)
            throw new AFPDataException(String.format("Too long: X'%s'", HexDataUtil.bytesToHexContinuous(value,
                    value.length)));
        // The gap after value must hold whole copies of the padding pattern; length 6 with a
        // 2-byte value and 2-byte padding gives two copies.
        if (((length - value.length) % padding.length) != 0)
            throw new AFPDataException("Invalid padding string length");

        System.arraycopy(value, 0, bytes, offset, value.length);
        // i cycles through padding, starting at its first byte right after the value.
        for (int i = 0, j = offset + value.length; j < offset + length; ++j) {
            bytes[j] = padding[i];
            i = (i + 1) % padding.length;
        }
    }

    public static byte[] newPaddedBytes(int length, byte[] padding, byte[] value) throws AFPException {
        byte[] bytes = new byte[length];
        setPaddedBytes(bytes, 0, length, padding, value);
        return bytes;
    }

    /**
     * Returns null when the range is empty or nothing is left after StringUtil.removePadding.
     */
    public static String getPaddedString(byte[] bytes, int offset, int length, Charset charset) {
        length = Math.min(length, bytes.length - offset);
        if (length > 0) {
            String rawString = new String(bytes, offset, length, charset);
            String paddedString = StringUtil.removePadding(rawString);
            return (!paddedString.isEmpty()) ? paddedString : null;
        }
        return null;
    }

    public static void setPaddedString(byte[] bytes, int offset, int length, Charset charset, String value)
            throws AFPException {
        byte[] stringBytes = value.getBytes(charset);
        if (stringBytes.length > length)
            throw new AFPDataException(String.format("String is too long: '%s'", value));

        System.arraycopy(stringBytes, 0, bytes, offset, stringBytes.length);
        // Padding is the space character in the target charset, so its encoded width sets the step
        // size.
        byte[] paddingBytes = " ".getBytes(charset);
        int i = offset + stringBytes.length;
        for (; i <= offset + length - paddingBytes.length; i += paddingBytes.length) {
            System.arraycopy(paddingBytes, 0, bytes, i, paddingBytes.length);
        }
        // Reached when the gap is not a multiple of the encoded space; the value and the padding
        // up to this point have already been written into bytes.
        if (i != offset + length)
            throw new AFPDataException(String.format("Alignment failed: '%s', length %s, charset %s", value, length,
                    charset));
    }

    public static byte[] newPaddedString(int length, Charset charset, String value) throws AFPException {
        byte[] bytes = new byte[length];
        setPaddedString(bytes, 0, length, charset, value);
        return bytes;
    }

    /**
     * Arrays are copied in argument order; no arrays gives an empty result.
     */
    public static byte[] concat(byte[]... arrays) {
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * An empty or all-zero array yields an empty array, never null, and the result is always a new
     * array.
     */
    public static byte[] trimTrailingZeros(byte[] original) {
        int newLength = original.length;
        while (newLength > 0 && original[newLength - 1] == 0)
            --newLength;
        return Arrays.copyOf(original, newLength);
    }
}
