/*
 * Keeps every byte read from the wrapped stream in one growing array, so the position can be moved
 * back with seek, mark and reset and the data read again. Each read first calls update to pull
 * enough bytes for the request. mPos is the read position and mCount the number of valid bytes,
 * which can be fewer than the array length. When the wrapped stream reports its end it is closed
 * and dropped, after which only cached bytes are served.
 */
package de.dorrevia.mtext.fop.util;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is an input stream reader, which keeps all data read so far in a buffer, allowing random access within
 * the already read data.
 */
public class CachedInputStream extends FilterInputStream implements Seekable
{
    /**
     * Holds bytes 0 to mCount-1 of the stream; the array may be longer, with its tail unused until
     * a later read fills it.
     */
    private byte[] mBuff;
    private int mCount;
    private int mPos;

    // Upper limit of additionally buffered bytes per read
    private static final int READ_BLOCK_SIZE = 2048;


    public CachedInputStream(InputStream input)
    {
        super(input);

        initFields();
    }


    private void initFields()
    {
        mCount = 0;
        mPos = 0;
        mBuff = null;
    }


    private boolean inputClosed()
    {
        return (null == in);
    }


    private void closeInput() throws IOException
    {
        if (!inputClosed())
        {
            in.close();
            in = null;
        }
    }


    private void update(int size) throws IOException
    {
        // Bytes still missing beyond the cache. Example: mCount 10, mPos 8 and size 4 give
        // readLeft 2; with 5000 bytes available the array grows by 2048, and the loop stops once
        // at least 2 bytes have arrived.
        final int readLeft = mPos + size - mCount;
        if (inputClosed() || (readLeft <= 0))
        {
            return;
        }

        final int blockSize = Math.min(READ_BLOCK_SIZE, in.available());
        final int extraSize = Math.max(readLeft, blockSize);

        byte[] buffNew = new byte[mCount + extraSize];
        if (null != mBuff)
        {
            System.arraycopy(mBuff, 0, buffNew, 0, mCount);
        }
        mBuff = buffNew;

        int readDone = 0;
        while (readDone < readLeft)
        {
            // A single call may fill more of the new space than readLeft, up to extraSize in
            // total.
            int bytesRead = in.read(mBuff,  mCount + readDone, extraSize - readDone);
            if (bytesRead < 0)
            {
                // No further data available
                closeInput();
                break;
            }

            readDone += bytesRead;
        }

        mCount += readDone;
    }


    @Override
    public int read() throws IOException
    {
        update(1);

        return (mPos < mCount) ? (mBuff[mPos++] & 0xff) : -1;
    }


    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (b == null)
        {
            throw new IllegalArgumentException("Read array is null");
        }

        // A null array gives IllegalArgumentException; a bad offset or length gives
        // IndexOutOfBoundsException.
        if (off >= 0 && len >= 0 && len <= b.length - off)
        {
            if (0 == len)
            {
                return 0;
            }

            update(len);
            final int readLen = Math.min(len, mCount - mPos);
            // Returns -1 only when no byte at all is left after the update; otherwise a short
            // count is returned.
            if (readLen <= 0)
            {
                return -1;
            }

            System.arraycopy(mBuff, mPos, b, off, readLen);
            mPos += readLen;

            return readLen;
        }

        throw new IndexOutOfBoundsException();
    }


    @Override
    public int available() throws IOException
    {
        int bytesLeft = mCount - mPos;
        if (!inputClosed())
        {
            bytesLeft += in.available();
        }

        return bytesLeft;
    }


    @Override
    public void close() throws IOException
    {
        closeInput();
        // Drops the cache and resets the position; mMark keeps its value.
        initFields();
    }


    public void readFully(byte[] b) throws IOException
    {
        readFully(b, 0, b.length);
    }


    public void readFully(byte[] b, int off, int len) throws IOException
    {
        update(len);

        // On a short stream nothing is copied and the position stays where it was.
        if (mPos + len > mCount)
        {
            throw new EOFException();
        }

        System.arraycopy(mBuff, mPos, b, off, len);
        mPos += len;
    }


    private int mMark = 0;

    @Override
    public synchronized void mark(int readlimit)
    {
        // The read limit is ignored, since no cached byte is ever discarded.
        mMark = mPos;
    }


    @Override
    public synchronized void reset() throws IOException
    {
        mPos = mMark;
    }


    @Override
    public boolean markSupported()
    {
        return true;
    }


    @Override
    public int getPosition() throws IOException
    {
        return mPos;
    }


    @Override
    public void seek(int pos) throws IOException
    {
        if (pos < 0)
        {
            throw new IllegalArgumentException("Seek position < 0");
        }

        // No upper bound is checked; a read from beyond mCount makes update load the stream up to
        // that point first.
        mPos = pos;
    }


    @Override
    public long skip(long n) throws IOException
    {
        update((int) n);

        // Clamped to the cached data. Example: mCount 100, mPos 90 and n 20 at the end of the
        // stream skip 10.
        if (mPos + n > mCount)
        {
            n = mCount - mPos;
        }
        if (n < 0)
        {
            return 0;
        }
        mPos += (int) n;

        return n;
    }
}
