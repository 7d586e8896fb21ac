/*
 * Reads and writes big-endian integers of 1, 2, 3, 4 and 8 bytes at an offset in a byte array,
 * handles fixed-length fields filled with a padding pattern or padding spaces, and joins or trims
 * arrays. getByte, getWord, get3BytesUnsigned and getDWord return unsigned values, while getShort,
 * get3BytesSigned and getInt sign-extend from the first byte. The integer accessors do no bounds
 * checks of their own, so an out-of-range offset surfaces as the array's own exception.
 */
package de.dorrevia.mtext.afpbox.internal.common;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;

import java.nio.charset.Charset;
import java.util.Arrays;

public class ByteArrayUtil
{
    private ByteArrayUtil()
    {
        // static accessor
    }

    public static int getByte(byte[] bytes, int offset)
    {
        return bytes[offset] & 0xFF;
    }

    public static void setByte(byte[] bytes, int offset, int value)
    {
        bytes[offset] = (byte) value;
    }

    public static int getWord(byte[] bytes, int offset)
    {
        return (getByte(bytes, offset) << 8) | getByte(bytes, offset + 1);
    }

    public static int getShort(byte[] bytes, int offset)
    {
        // bytes[offset] is a signed byte, so its shift carries the sign: {0xFF, 0xFE} gives -2
        // here, where getWord gives 65534.
        return (bytes[offset] << 8) | getByte(bytes, offset + 1);
    }

    public static void setWord(byte[] bytes, int offset, int value)
    {
        setByte(bytes, offset, (value >>> 8) & 0xFF);
        setByte(bytes, offset + 1, value & 0xFF);
    }

    public static int get3BytesUnsigned(byte[] bytes, int offset)
    {
        return (getByte(bytes, offset) << 16) | (getByte(bytes, offset + 1) << 8) | getByte(bytes, offset + 2);
    }

    // sign-extended from the first byte
    public static int get3BytesSigned(byte[] bytes, int offset)
    {
        return (bytes[offset] << 16) | (getByte(bytes, offset + 1) << 8) | getByte(bytes, offset + 2);
    }

    public static void set3Bytes(byte[] bytes, int offset, int value)
    {
        setByte(bytes, offset, (value >>> 16) & 0xFF);
        setByte(bytes, offset + 1, (value >>> 8) & 0xFF);
        setByte(bytes, offset + 2, value & 0xFF);
    }

    public static long getDWord(byte[] bytes, int offset)
    {
        // The first byte is widened to long before the shift so a value of 0x80 or more stays
        // positive, e.g. {0x80,0,0,0} gives 2147483648 here and -2147483648 from getInt.
        return (((long) getByte(bytes, offset)) << 24) | (getByte(bytes, offset + 1) << 16) | (getByte(bytes, offset + 2) << 8) | getByte(bytes, offset + 3);
    }

    public static int getInt(byte[] bytes, int offset)
    {
        return (bytes[offset] << 24) | (getByte(bytes, offset + 1) << 16) | (getByte(bytes, offset + 2) << 8) | getByte(bytes, offset + 3);
    }

    public static void setDWord(byte[] bytes, int offset, long value)
    {
        // Only the low 32 bits of the long are written.
        setDWord(bytes, offset, (int) value);
    }

    public static void setDWord(byte[] bytes, int offset, int value)
    {
        setByte(bytes, offset, (value >>> 24) & 0xFF);
        setByte(bytes, offset + 1, (value >>> 16) & 0xFF);
        setByte(bytes, offset + 2, (value >>> 8) & 0xFF);
        setByte(bytes, offset + 3, value & 0xFF);
    }

    public static long getLong(byte[] bytes, int offset)
    {
        // Only the top four bytes are widened to long; the lower ones fit in a non-negative int,
        // so mixing int and long terms loses nothing.
        return (((long) getByte(bytes, offset)) << 56) | (((long) getByte(bytes, offset + 1)) << 48) | (((long) getByte(bytes, offset + 2)) << 40) |
            (((long) getByte(bytes, offset + 3)) << 32) | (((long) getByte(bytes, offset + 4)) << 24) | (getByte(bytes, offset + 5) << 16) |
            (getByte(bytes, offset + 6) << 8) | getByte(bytes, offset + 7);
    }

    public static void setQWord(byte[] bytes, int offset, long value)
    {
        setByte(bytes, offset, ((int) (value >>> 56)) & 0xFF);
        setByte(bytes, offset + 1, ((int) (value >>> 48)) & 0xFF);
        setByte(bytes, offset + 2, ((int) (value >>> 40)) & 0xFF);
        setByte(bytes, offset + 3, ((int) (value >>> 32)) & 0xFF);
        setByte(bytes, offset + 4, ((int) (value >>> 24)) & 0xFF);
        setByte(bytes, offset + 5, ((int) (value >>> 16)) & 0xFF);
        setByte(bytes, offset + 6, ((int) (value >>> 8)) & 0xFF);
        setByte(bytes, offset + 7, ((int) value) & 0xFF);
    }

    public static byte[] getPaddedBytes(byte[] bytes, int offset, int length, byte padding)
    {
        // Clamps the field to the bytes that remain; an offset at or past the end leaves length at
        // zero or below, and the method returns null.
        length = Math.min(length, bytes.length - offset);
        // Strips trailing padding only, e.g. {0x41, 0x40, 0x40} with padding 0x40 yields {0x41}; a
        // field that is all padding yields null, not an empty array.
        while (length > 0 && bytes[offset + length - 1] == padding)
        {
            length--; // remove padding at end
        }

        if (length > 0)
        {
            return Arrays.copyOfRange(bytes, offset, offset + length);
        }
        else
        {
            return null;
        }
    }

    public static void setPaddedBytes(byte[] bytes, int offset, int length, byte[] padding, byte[] value) throws AFPException
    {
        // Both checks run before any write, so a rejected value leaves the target array unchanged.
        if (value.length > length)
        {
            throw new AFPDataException(String.format("Too long: X'%s'", HexDataUtil.bytesToHexContinuous(value, value.length)));
        }
        // The gap after the value must hold whole repetitions of the pattern, e.g. length 6, a
        // 2-byte value and a 2-byte pattern leave 4 bytes, which is two repetitions.
        if ((length - value.length) % padding.length != 0)
        {
            throw new AFPDataException("Invalid padding string length");
        }

        System.arraycopy(value, 0, bytes, offset, value.length);

        final int end = offset + length;
        int j = 0;
        for (int i = offset + value.length; i < end; i++)
        {
            bytes[i] = padding[j];
            j = (j + 1) % padding.length; // padding pattern cycle
        }
    }

    public static byte[] newPaddedBytes(int length, byte[] padding, byte[] value) throws AFPException
    {
        byte[] bytes = new byte[length];
        setPaddedBytes(bytes, 0, length, padding, value);
        return bytes;
    }

    public static String getPaddedString(byte[] bytes, int offset, int length, Charset charset)
    {
        length = Math.min(length, bytes.length - offset);
        if (length > 0)
        {
            String rawString = new String(bytes, offset, length, charset);
            String paddedString = StringUtil.removePadding(rawString);

            // A field that is empty after padding removal is reported as null, matching
            // getPaddedBytes.
            return !paddedString.isEmpty() ? paddedString : null;
        }
        else
        {
            return null;
        }
    }

    public static void setPaddedString(byte[] bytes, int offset, int length, Charset charset, String value) throws AFPException
    {
        final byte[] stringBytes = value.getBytes(charset);
        if (stringBytes.length > length)
        {
            throw new AFPDataException(String.format("String is too long: '%s'", value));
        }

        // copy raw bytes from string
        System.arraycopy(stringBytes, 0, bytes, offset, stringBytes.length);

        // align with padding bytes
        final byte[] paddingBytes = " ".getBytes(charset); // must be consistent with getPaddedString implementation

        // Pads with whole encodings of a space; with a single-byte charset this always fills the
        // field exactly, while a multi-byte space encoding can leave a remainder that trips the
        // check below.
        int i;
        for (i = offset + stringBytes.length; i <= offset + length - paddingBytes.length; i += paddingBytes.length)
        {
            System.arraycopy(paddingBytes, 0, bytes, i, paddingBytes.length);
        }

        // The string bytes and the padding are already written when this exception is thrown.
        if (i != offset + length)
        {
            throw new AFPDataException(String.format("Alignment failed: '%s', length %s, charset %s", value, length, charset));
        }
    }

    public static byte[] newPaddedString(int length, Charset charset, String value) throws AFPException
    {
        byte[] bytes = new byte[length];
        setPaddedString(bytes, 0, length, charset, value);
        return bytes;
    }

    public static byte[] concat(byte[]... arrays)
    {
        int length = 0;
        for (byte[] array : arrays)
        {
            length += array.length;
        }

        // Sized in a first pass so the result is allocated once.
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] array : arrays)
        {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }

        return result;
    }

    public static byte[] trimTrailingZeros(byte[] original)
    {
        int newLength = original.length;
        while (newLength > 0 && original[newLength - 1] == 0)
        {
            newLength--;
        }
        // Always returns a new array, even when nothing was trimmed; an all-zero input gives an
        // empty array.
        return Arrays.copyOf(original, newLength);
    }
}
