package org.apache.xmlgraphics.image.loader.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Simple input stream that trims of content after a fixed number of bytes.
 */
public class TrimmingInputStream extends FilterInputStream {

    // Length to allow reads from
    private final long mLength;
    
    // Current position in stream
    private long mPos;
    
    // Temporary variable to keep position when marking
    private long mMark;
    
    /**
     * Define a new TrimmingInputStream.
     * @param in the underlying input stream
     * @param length the length after which data will be trimmed off. If the 
     * special length value of -1 is passed, it will be assumed that all data 
     * should be passed through and the class behaves as an unmodified filtering
     * steam.
     */
    public TrimmingInputStream(InputStream in, long length) {
        super(in);
        mLength = length;
    }

    /**
     * A -1 from the underlying stream means end of data, so the position jumps to the limit and
     * later reads return -1 without touching the underlying stream.
     */
    private void incPos(int len) {
        if (len != -1) {
            mPos += len;
        } else {
            mPos = mLength;
        }
        
    }
    
    /** {@inheritDoc} */
    public int read() throws IOException {
        // A length of -1 means no limit, so every call passes straight through.
        if (mLength == -1 || mPos < mLength) {
            int len = super.read();
            incPos(len);
            return len;
        } else {
            return -1;
        }
    }

    /** {@inheritDoc} */
    public int read(byte[] b, int off, int len) throws IOException {
        if (mLength == -1 || mPos < mLength) {
            // The request is clamped to the remaining bytes, so a read never crosses the limit.
            // For example, with length 10, position 8 and len 5, at most 2 bytes are read.
            len = super.read(b, off, adjustLen(len));
            incPos(len);
            return len;
        } else {
            return -1;
        }
    }

    /** {@inheritDoc} */
    public long skip(long n) throws IOException {
        // The skip is clamped the same way as reads, so skipping cannot move past the limit.
        long skipped = super.skip(adjustLenLong(n));
        if (skipped != -1) {
            mPos += skipped;
        } else if (mLength != -1) {
            mPos = mLength;
        }
        return skipped;
    }
    
    /** {@inheritDoc} */
    public int available() throws IOException {
        int a = super.available();
        return adjustLen(a);
    }
    
    private int adjustLen(int len) {
        // The result never exceeds len, so the cast back to int cannot overflow.
        return (int)adjustLenLong(len);
    }
    
    private long adjustLenLong(long len) {
        if (mLength == -1) {
            return len;
        } else {
            long remaining = mLength - mPos;
            if (remaining < len) {
                return remaining;
            } else {
                return len;
            }
        }
    }
    
    /** {@inheritDoc} */
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        // The position is saved along with the underlying mark so that reset restores both the
        // bytes and the count of bytes still allowed.
        mMark = mPos;
    }

    /** {@inheritDoc} */
    public synchronized void reset() throws IOException {
        super.reset();
        mPos = mMark;
    }
}
