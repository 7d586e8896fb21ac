package de.dorrevia.mtext.afpbox.internal.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can only read a certain limited number of bytes.
 */
public final class BoundedInputStream extends InputStream {

    private final InputStream mIn;
    private final long mSize;
    private long mPosition;
    
    /**
     * Create a bounded stream.
     * 
     * @param in the stream to read from
     * @param size the maximum number of bytes that shall be read
     */
    public BoundedInputStream(InputStream in, long size) {
        mIn = in;
        mSize = size;
        mPosition = 0;
    }
    
    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        if (mPosition < mSize) {
            int result = mIn.read();
            if (result >= 0) {
                // Only bytes actually delivered are counted, so reaching the end of the wrapped
                // stream does not move the position.
                mPosition += 1;
            }
            return result;
        }
        return -1;
    }
    
    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (mPosition < mSize) {
            // The cast cannot overflow because the result is at most length, which is an int.
            length = (int)Math.min(length, mSize - mPosition);
            int bytesRead = mIn.read(buffer, offset, length);
            if (bytesRead >= 0) {
                mPosition +=  bytesRead;
            }
            return bytesRead;
        }
        return -1;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(long n) throws IOException {
        // Skipping never passes the bound. For example, with size 100 and position 90, skipping 50
        // skips at most 10.
        n = Math.min(n, mSize - mPosition);
        long bytesSkipped = mIn.skip(n);
        mPosition += bytesSkipped;
        return bytesSkipped;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#available()
     */
    @Override
    public int available() throws IOException {
        // Never reports more than the bytes left within the bound.
        return (int) Math.min(mSize - mPosition, mIn.available());
    }

}
