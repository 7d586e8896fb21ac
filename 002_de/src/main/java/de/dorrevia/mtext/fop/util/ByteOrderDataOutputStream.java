package de.dorrevia.mtext.fop.util;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * The writing counterpart of {@link CachedDataInputStream}: a "java.io.DataOutput" whose multi-byte
 * values are written in a settable byte order (native order unless set), counting the bytes
 * written.
 */
public class ByteOrderDataOutputStream extends FilterOutputStream implements DataOutput
{
    private ByteOrder mByteOrder = ByteOrder.nativeOrder();

    private int mPosition = 0;

    public <OutputStreamType extends OutputStream> ByteOrderDataOutputStream(OutputStreamType out)
    {
        super(out);
    }

    public final ByteOrderDataOutputStream setByteOrder(ByteOrder byteOrder)
    {
        mByteOrder = byteOrder;
        return this;
    }

    public final ByteOrder getByteOrder()
    {
        return mByteOrder;
    }

    /** @return the number of bytes written so far */
    public int getPosition()
    {
        return mPosition;
    }

    @Override
    public void write(int b) throws IOException
    {
        out.write(b);
        mPosition++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
        mPosition += len;
    }

    /** Writes the lowest size bytes of the value in the byte order. */
    private void writeOrdered(long value, int size) throws IOException
    {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++)
        {
            int shift = (ByteOrder.BIG_ENDIAN.equals(mByteOrder) ? size - 1 - i : i) * 8;
            bytes[i] = (byte) (value >>> shift);
        }
        write(bytes, 0, size);
    }

    public void writeBoolean(boolean v) throws IOException { write(v ? 1 : 0); }
    public void writeByte(int v) throws IOException { write(v); }
    public void writeShort(int v) throws IOException { writeOrdered(v, 2); }
    public void writeChar(int v) throws IOException { writeOrdered(v, 2); }
    public void writeInt(int v) throws IOException { writeOrdered(v, 4); }
    /** Writes the lowest 4 bytes of the value, e.g. an unsigned 32-bit value held in a long. */
    public void writeInt(long v) throws IOException { writeOrdered(v, 4); }
    public void writeLong(long v) throws IOException { writeOrdered(v, 8); }
    public void writeFloat(float v) throws IOException { writeInt(Float.floatToIntBits(v)); }
    public void writeDouble(double v) throws IOException { writeLong(Double.doubleToLongBits(v)); }

    public void writeBytes(String s) throws IOException
    {
        for (int i = 0; i < s.length(); i++)
        {
            write(s.charAt(i));
        }
    }

    public void writeChars(String s) throws IOException
    {
        for (int i = 0; i < s.length(); i++)
        {
            writeChar(s.charAt(i));
        }
    }

    /** Modified UTF-8 with its length first, as java.io.DataOutputStream writes it (big-endian length). */
    public void writeUTF(String s) throws IOException
    {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        new DataOutputStream(buffer).writeUTF(s);
        byte[] bytes = buffer.toByteArray();
        write(bytes, 0, bytes.length);
    }
}
