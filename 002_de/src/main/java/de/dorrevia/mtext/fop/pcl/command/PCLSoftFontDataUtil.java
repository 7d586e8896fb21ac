package de.dorrevia.mtext.fop.pcl.command;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * IO helper classes for SFP/SFW
 */
class PCLSoftFontDataUtil {

    private PCLSoftFontDataUtil()
    {
        // utility only
    }

    public static void skipFully(InputStream in, int sizeLeft) throws IOException
    {
        // A single skip call must cover the whole amount. A short skip is reported as end of
        // stream.
        if (in.skip(sizeLeft) < sizeLeft)
        {
            throw new EOFException();
        }
    }

    public static class ChecksumOutputStream extends OutputStream
    {
        private int mSum = 0;

        @Override
        public void write(int b) throws IOException
        {
            // Only the low 8 bits are used, so int wraparound does not change the checksum.
            this.mSum += b;
        }

        public int getChecksum()
        {
            return this.mSum & 0xFF;
        }
    }

    public static int checksumByte(int value)
    {
        return value & 0xFF;
    }

    public static int checksumShort(int value)
    {
        // Sum of both bytes modulo 256, e.g. 0x1234 gives 0x12 + 0x34 = 0x46.
        return ((value >>> 8) + value) & 0xFF;
    }

    public static int checksumInt(int value)
    {
        // & binds looser than +, so the whole sum is masked: the four bytes summed modulo 256.
        return (value >>> 24) + (value >>> 16) + (value >>> 8) + value & 0xFF;
    }

    public static byte[] convertStringToBytesCP1252(String value)
    {
        // Cp1252, falling back to UTF-8 if it is not supported
        try
        {
            return value.getBytes("Cp1252");
        }
        catch (UnsupportedEncodingException e)
        {
            return value.getBytes(StandardCharsets.UTF_8);
        }
    }

    public static int checksumBytes(byte[] bytes)
    {
        int checksum = 0;
        // Once masked, signed bytes give the same low 8 bits as unsigned ones.
        for (byte b : bytes) checksum += b;
        return (checksum & 0xFF);
    }
}
