/*
 * Reads primitive values from a stream with a selectable byte order for the multi-byte integer
 * reads, and keeps everything read in a CachedInputStream so the position can be queried and
 * moved. The cached stream sits under a DataInputStream that serves as this filter's stream.
 * Bytes, booleans, floats, doubles, UTF strings and byte arrays go through that DataInputStream,
 * while shorts, ints and longs are built here from single-byte reads. The byte order may change
 * until the first multi-byte integer read marks it as used. Seek, getPosition and skip act
 * directly on the cached stream.
 */
package de.dorrevia.mtext.fop.util;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * This implements the "java.io.DataInput" interface while allowing caching/buffering of the input stream by
 * wrapping a "CachedInputStream" by a "DataInputStream".
 */
public class CachedDataInputStream extends FilterInputStream implements DataInput, Seekable
{
    /**
     * Starts as the platform's native order; checkByteOrder maps every later value onto one of the
     * two ByteOrder constants, so the reads can compare with == instead of by name.
     */
    private ByteOrder mByteOrder = ByteOrder.nativeOrder();

    /**
     * Set by the first multi-byte integer read through readByteOrder; from then on setByteOrder
     * accepts only the current order.
     */
    private boolean mByteOrderUsed = false;

    /**
     * The same object that lies beneath mDataInput, kept separately for getPosition, seek and
     * skip.
     */
    private final CachedInputStream mInputStream;

    private final DataInputStream mDataInput;

    public final CachedDataInputStream setByteOrder(ByteOrder byteOrder)
    {
        /// Nothing to do if the byte order is unchanged
        if (byteOrder.toString().equals(mByteOrder.toString()))
        {
            return this;
        }

        // Refused only after a multi-byte integer read has called readByteOrder; before that the
        // order can be changed any number of times.
        if (mByteOrderUsed)
        {
            throw new RuntimeException("'Byte Order' flag cannot be set after being used!");
        }

        mByteOrder = checkByteOrder(byteOrder);

        return this;
    }

    public final ByteOrder getByteOrder()
    {
        return mByteOrder;
    }


    /**
     * This "marks" the byte order as being used, hence further modifications are not allowed anymore.
     *
     * @return Current byte order
     */
    protected final ByteOrder readByteOrder()
    {
        mByteOrderUsed = true;

        return mByteOrder;
    }


    protected ByteOrder checkByteOrder(ByteOrder byteOrder)
    {
        final String byteOrderStr = byteOrder.toString();
        if (ByteOrder.LITTLE_ENDIAN.toString().equals(byteOrderStr))
        {
            return ByteOrder.LITTLE_ENDIAN;
        }
        else if (ByteOrder.BIG_ENDIAN.toString().equals(byteOrderStr))
        {
            return ByteOrder.BIG_ENDIAN;
        }
        else
        {
            throw new RuntimeException("Unsupported byte order value (" + byteOrderStr + ")!");
        }
    }


    /**
     * This constructor wraps the given stream into a "CachedInputStream".
     *
     * @param input Stream to be read
     */
    public CachedDataInputStream(InputStream input)
    {
        this(new CachedInputStream(input));
    }


    public CachedDataInputStream(CachedInputStream input)
    {
        // DataInputStream keeps no bytes of its own ahead of the caller, so the position held by
        // the cached stream matches what has been consumed through either path.
        super(new DataInputStream(input));

        mInputStream = input;

        mDataInput = (DataInputStream) in;
    }


    @Override
    public void readFully(byte[] b) throws IOException
    {
        mDataInput.readFully(b);
    }


    @Override
    public void readFully(byte[] b, int off, int len) throws IOException
    {
        mDataInput.readFully(b, off, len);
    }


    @Override
    public boolean readBoolean() throws IOException
    {
        return mDataInput.readBoolean();
    }


    @Override
    public char readChar() throws IOException
    {
        return (char) readByte();
    }


    @Override
    public byte readByte() throws IOException
    {
        return mDataInput.readByte();
    }


    @Override
    public int readUnsignedByte() throws IOException
    {
        return mDataInput.readUnsignedByte();
    }


    @Override
    public short readShort() throws IOException
    {
        final int b0 = read();
        final int b1 = read();
        // read() gives -1 at the end of the data, so OR-ing the bytes is negative if any of them
        // is missing.
        if ((b0 | b1) < 0)
        {
            throw new EOFException();
        }

        // Example: bytes 0x01 then 0x02 yield 0x0201 = 513 in little-endian order and 0x0102 = 258
        // in big-endian order; the cast to short makes a high byte of 0x80 or more negative.
        if (readByteOrder() == ByteOrder.LITTLE_ENDIAN)
        {
            return (short) ((b1 << 8) | b0);
        }
        else
        {
            return (short) ((b0 << 8) | b1);
        }
    }


    @Override
    public int readUnsignedShort() throws IOException
    {
        final int b0 = read();
        final int b1 = read();
        if ((b0 | b1) < 0)
        {
            throw new EOFException();
        }

        if (readByteOrder() == ByteOrder.LITTLE_ENDIAN)
        {
            return (b1 << 8) | b0;
        }
        else
        {
            return (b0 << 8) | b1;
        }
    }


    @Override
    public int readInt() throws IOException
    {
        final int b0 = read();
        final int b1 = read();
        final int b2 = read();
        final int b3 = read();
        if ((b0 | b1 | b2 | b3) < 0)
        {
            throw new EOFException();
        }

        if (readByteOrder() == ByteOrder.LITTLE_ENDIAN)
        {
            return ((b3 << 24) | (b2 << 16) | (b1 << 8) | b0);
        }
        else
        {
            return ((b0 << 24) | (b1 << 16) | (b2 << 8) | b3);
        }
    }


    public long readUnsignedInt() throws IOException
    {
        final int b0 = read();
        final int b1 = read();
        final int b2 = read();
        final int b3 = read();
        if ((b0 | b1 | b2 | b3) < 0)
        {
            throw new EOFException();
        }

        if (readByteOrder() == ByteOrder.LITTLE_ENDIAN)
        {
            // Only the top byte needs the long cast: shifted by 24 as an int it could set the sign
            // bit, while the lower three bytes stay below 2^24, so the result lies between 0 and
            // 4294967295.
            return (((long) b3 << 24) | (b2 << 16) | (b1 << 8) | b0);
        }
        else
        {
            return (((long) b0 << 24) | (b1 << 16) | (b2 << 8) | b3);
        }
    }


    @Override
    public long readLong() throws IOException
    {
        final int b0 = read();
        final int b1 = read();
        final int b2 = read();
        final int b3 = read();
        final int b4 = read();
        final int b5 = read();
        final int b6 = read();
        final int b7 = read();
        if ((b0 | b1 | b2 | b3 | b4 | b5 | b6 | b7) < 0)
        {
            throw new EOFException();
        }

        if (readByteOrder() == ByteOrder.LITTLE_ENDIAN)
        {
            // The upper four bytes are widened to long before shifting, because an int shift by 32
            // or more wraps around; the lower three fit into an int without reaching its sign bit.
            return (((long) b7 << 56) | ((long) b6 << 48) | ((long) b5 << 40) | ((long) b4 << 32) | ((long) b3 << 24) | (b2 << 16) | (b1 << 8) | b0);
        }
        else
        {
            return (((long) b0 << 56) | ((long) b1 << 48) | ((long) b2 << 40) | ((long) b3 << 32) | ((long) b4 << 24) | (b5 << 16) | (b6 << 8) | b7);
        }
    }


    /**
     * Float, double and UTF reads go through DataInputStream and so use big-endian order
     * regardless of the byte order setting.
     */
    @Override
    public double readDouble() throws IOException
    {
        return mDataInput.readDouble();
    }


    @Override
    public float readFloat() throws IOException
    {
        return mDataInput.readFloat();
    }


    @Override
    public String readLine() throws IOException
    {
        // Collects one char per byte until '\n', '\r', "\r\n" or the end of the data; the
        // terminator is not kept.
        StringBuffer input = new StringBuffer();
        int c = -1;
        boolean eol = false;

        while (!eol)
        {
            switch (c = read())
            {
                case -1:
                case '\n':
                {
                    eol = true;

                    break;
                }

                case '\r':
                {
                    eol = true;

                    // Skip '\n'
                    mark(1);
                    // The mark taken just before passes through to the cached stream; if the byte
                    // after '\r' is not '\n', reset moves back so that byte is read again by the
                    // next call.
                    if (read() != '\n')
                    {
                        reset();
                    }
                    break;
                }

                default:
                {
                    input.append((char) c);
                    break;
                }
            }
        }

        // Null only when the end is hit before any char; an empty line between terminators returns
        // an empty string.
        if ((c == -1) && (input.length() == 0))
        {
            return null;
        }

        return input.toString();
    }


    @Override
    public String readUTF() throws IOException
    {
        return mDataInput.readUTF();
    }


    @Override
    public int skipBytes(int n) throws IOException
    {
        return mDataInput.skipBytes(n);
    }


    @Override
    public int getPosition() throws IOException
    {
        return mInputStream.getPosition();
    }


    /**
     * Moves the shared position; the next read of any kind starts there.
     */
    @Override
    public void seek(int pos) throws IOException
    {
        mInputStream.seek(pos);
    }


    @Override
    public long skip(long n) throws IOException
    {
        return mInputStream.skip(n);
    }
}
