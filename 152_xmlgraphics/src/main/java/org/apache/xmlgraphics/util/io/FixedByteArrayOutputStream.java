package org.apache.xmlgraphics.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Fast byte array output for known fixed data size.
 *
 */
public final class FixedByteArrayOutputStream extends OutputStream {

    /** The target data buffer to write. */
    private byte[] mData;

    /** The write position. */
    private int mPosition;

    /**
     * Create fixed length output stream.
     *
     * @param data the byte array.
     */
    public FixedByteArrayOutputStream(byte[] data) {
        // The array is written in place, not copied; its length fixes how many bytes fit.
        this.mData = data;
        this.mPosition = 0;
    }

    @Override
    public void write(int value) throws IOException {
        this.mData[this.mPosition++] = (byte) value;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // A write past the end throws from arraycopy, and the position is then left unchanged.
        System.arraycopy(b, off, this.mData, this.mPosition, len);
        this.mPosition += len;
    }

    /**
     * Assert all the data slots are written.
     *
     * @exception IllegalStateException if all data are not written.
     */
    public void assertAllDataWritten() {
        if (this.mPosition != this.mData.length) {
            throw new IllegalStateException("All data should be written at this point.");
        }
    }

}
