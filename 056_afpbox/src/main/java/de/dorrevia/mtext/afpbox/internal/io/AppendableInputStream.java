package de.dorrevia.mtext.afpbox.internal.io;

import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that supports appending data at the end.
 */
public final class AppendableInputStream extends InputStream {

    private byte[] mData;
    private int mMarkPosition;
    private int mPosition;
    private int mReadLimit;

    /**
     * Create a new input stream with no initial data.
     */
    public AppendableInputStream() {
        mData = new byte[0];
        // -1 means that no mark is set.
        mMarkPosition = -1;
        mPosition = 0;
        mReadLimit = 0;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        if (mPosition < mData.length) {
            return ByteArrayUtil.getByte(mData, mPosition++);
        }
        return -1;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (mPosition < mData.length) {
            int bytesRead = Math.min(mData.length - mPosition, length);

            System.arraycopy(mData, mPosition, buffer, offset, bytesRead);
            mPosition += bytesRead;
            return bytesRead;
        }
        return -1;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#available()
     */
    @Override
    public int available() throws IOException {
        // we cannot know if there is more data following...
        return mData.length - mPosition;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public boolean markSupported() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#mark(int)
     */
    @Override
    public synchronized void mark(int readlimit) {
        mMarkPosition = mPosition;
        mReadLimit = readlimit;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#reset()
     */
    @Override
    public synchronized void reset() throws IOException {
        checkMarkPosition();
        if (mMarkPosition == -1) {
            throw new IOException("Resetting to invalid mark");
        }
        mPosition = mMarkPosition;
        // A mark can be reset to only once; a second reset without a new mark throws.
        mMarkPosition = -1;
        mReadLimit = 0;
    }

    /**
     * Append more data to the end of the stream.
     * 
     * @param buffer data that shall be appended to the end of the stream
     */
    public void append(byte[] buffer) {
        // An expired mark is cleared first so that it does not keep old bytes alive.
        checkMarkPosition();
        
        // Bytes before the mark, or before the read position when there is no mark, can never be
        // read again, so they are dropped here. For example, with 10 bytes held, position 6 and no
        // mark, the first 6 bytes are cut and the 4 unread bytes are followed by the new buffer.
        int mCutPosition = mMarkPosition != -1 ? mMarkPosition : mPosition;
        byte[] newData = new byte[mData.length + buffer.length - mCutPosition];
        System.arraycopy(mData, mCutPosition, newData, 0, mData.length - mCutPosition);
        System.arraycopy(buffer, 0, newData, mData.length - mCutPosition, buffer.length);
        mData = newData;
        
        mPosition -= mCutPosition;
        if (mMarkPosition != -1) {
            mMarkPosition -= mCutPosition;
        }
    }

    private void checkMarkPosition() {
        // The mark stays valid while position <= mark + read limit. For example, with mark 4 and
        // limit 3 it is kept at position 7 and dropped at 8.
        if (mMarkPosition != -1 && mMarkPosition + mReadLimit < mPosition) {
            // the read limit was exceeded, now we may reset the mark position
            mMarkPosition = -1;
        }
    }
}
