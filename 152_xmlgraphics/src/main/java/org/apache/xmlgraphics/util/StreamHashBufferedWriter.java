package org.apache.xmlgraphics.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Buffers the bytes written to it and, each time the buffer is flushed,
 * writes the hash of the buffered bytes to the output.
 */
public class StreamHashBufferedWriter extends OutputStream implements AutoCloseable {
    /** The output stream to write to. */
    private final OutputStream mOutput;

    /** The hash generator. */
    private final MessageDigest mHashGenerator;

    /** The initial buffer size. */
    private final int mInitialBufferSize;

    /** The buffer to write into before the hash is computed. */
    private byte[] mBuffer;

    /** States whether this buffer has had any content written. */
    private boolean mHasContent;

    /** Records the number of bytes in the buffer. */
    private int mCount;

    /**
     * Creates a new hash generator.
     *
     * @param output The output stream to write to.
     * @throws NoSuchAlgorithmException If the hash generator is not available.
     */
    public StreamHashBufferedWriter(final OutputStream output) throws NoSuchAlgorithmException {
        this(output, 8192);
    }

    /**
     * Creates a new hash generator.
     *
     * @param output The output stream to write to.
     * @param initialBufferSize The initial buffer size to create the writer with.
     * @throws NoSuchAlgorithmException If the hash generator is not available.
     */
    @SuppressFBWarnings("SECSHA1")
    public StreamHashBufferedWriter(final OutputStream output, final int initialBufferSize)
            throws NoSuchAlgorithmException {
        this.mOutput = output;
        // "SHA" names SHA-1 in the standard providers, so each hash written is 20 bytes. The size
        // check follows, so a missing algorithm is reported before a bad size.
        this.mHashGenerator = MessageDigest.getInstance("SHA");

        if (initialBufferSize <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        this.mInitialBufferSize = initialBufferSize;
        initBuffer();
    }

    /**
     * Allocates a new buffer of the initial size.
     */
    private void initBuffer() {
        this.mBuffer = new byte[mInitialBufferSize];
    }

    /**
     * Writes a single byte.
     *
     * @param b The byte to be written.
     * @throws IOException I/O Error.
     */
    @Override
    public void write(final int b) throws IOException {
        // A full buffer is hashed before the new byte is stored, so every full chunk yields
        // exactly one hash over initialBufferSize bytes.
        if (mCount >= mBuffer.length) {
            flushBuffer();
        }
        this.mBuffer[mCount++] = (byte) b;
    }

    /**
     * Flushes any output buffers.
     * @throws IOException I/O Error.
     */
    @Override
    public void flush() throws IOException {
        // Any partial chunk is hashed now, so the output depends on where flushes fall: the same
        // bytes flushed at different points give different hashes.
        flushBuffer();
        this.mOutput.flush();
    }

    /**
     * Writes the hash of the buffer content to the output stream.
     * @throws IOException I/O Error.
     */
    private void flushBuffer() throws IOException {
        if (this.mCount > 0) {
            // Write the hash of the buffer content to the output stream.
            bufferPreWriteCheck();
            // digest also resets the generator, so each hash covers only this chunk.
            final byte[] contentHash = this.mHashGenerator.digest(this.mBuffer);
            this.mOutput.write(contentHash);
            bufferPostWriteCheck();

            // Since we know we have written a hash to the output stream
            // records that this buffer has contained some data.
            this.mHasContent = true;
            this.mCount = 0;
        }
    }

    /**
     * Trims the buffer to the number of bytes written.
     */
    private void bufferPreWriteCheck() {
        // Trimming makes the digest cover only the mCount bytes written; 100 bytes in an 8192-byte
        // buffer are hashed as 100 bytes.
        if (this.mCount < this.mBuffer.length) {
            this.mBuffer = Arrays.copyOf(this.mBuffer, this.mCount);
        }
    }

    /**
     * Restores a buffer of the initial size if it was trimmed.
     */
    private void bufferPostWriteCheck() {
        // Runs before mCount is reset. A full buffer was never trimmed and is reused; any other
        // count means a trimmed copy that must be replaced.
        if (this.mCount != this.mInitialBufferSize) {
            initBuffer();
        }
    }

    /**
     * Writes the hash of any buffered bytes and closes the output stream.
     * @throws IOException I/O error.
     */
    @Override
    public void close() throws IOException {
        flushBuffer();
        this.mOutput.close();
        super.close();
    }

    /**
     * States whether any buffer has been written out yet.
     * @return True if anything has been written out.
     */
    public boolean hasContent() {
        return this.mHasContent;
    }
}
