package org.apache.xmlgraphics.util.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Basic implementation of a MultiOutputStream, for dynamically splitting into sections at
 * runtime. Subclasses of this need to provide a way to create the next output stream in
 * {@link #createNextStream()}.
 *
 */
public abstract class AbstractMultiOutputStream extends MultiOutputStream {

    private OutputStream mActualOutput = null;
    private boolean mMultiStreamOutput;

    /**
     * Creates and returns the next OutputStream for the next section.
     *
     * @return the output stream
     * @throws IOException the caller will handle internal error
     */
    public abstract OutputStream createNextStream() throws IOException;

    /**
     * A write before any startSection, or after endSection, opens a fresh stream here. Each
     * reopening uses one createNextStream call.
     */
    private void openIfNeeded() throws IOException {
        if (this.mActualOutput == null) {
            this.mActualOutput = new BufferedOutputStream(createNextStream());
        }
    }

    @Override
    public void startSection() throws IOException {
        // Closing first ends the previous section. Opening eagerly means even a section with no
        // bytes gets its own stream.
        this.mMultiStreamOutput = true;
        // Close before continuing
        close();
        openIfNeeded();
    }

    @Override
    public void endSection() throws IOException {
        close();
    }

    @Override
    public void write(int byteb) throws IOException {
        openIfNeeded();
        this.mActualOutput.write(byteb);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        openIfNeeded();
        this.mActualOutput.write(data, offset, length);
    }

    @Override
    public void flush() throws IOException {
        if (this.mActualOutput != null) {
            this.mActualOutput.flush();
        }
    }

    @Override
    public void close() throws IOException {
        if (this.mActualOutput != null) {
            // Flush and just close,
            this.mActualOutput.flush();
            this.mActualOutput.close();
            // Clearing the field makes repeated close calls do nothing and lets the next write
            // open a new stream.
            this.mActualOutput = null;
        }
    }

    /**
     * Helper method to check if the user had called {@link #startSection()} already.
     *
     * @return {@code true} if the previous calls had {@link #startSection()} invocations.
     */
    public boolean isMultiStreamOutput() {
        return mMultiStreamOutput;
    }

}
