package de.dorrevia.mtext.editor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Byte array output stream which can load the content of an input stream and
 * provide its own content as an input stream.
 *
 */
public class ByteArrayInputOutputStream extends ByteArrayOutputStream {

    public ByteArrayInputOutputStream() {
    }

    /**
     * @param initialSize initial size of the buffer
     */
    public ByteArrayInputOutputStream(int initialSize) {
        super(initialSize);
    }

    /**
     * The input stream shares the current buffer, not a copy, and covers the bytes present now.
     */
    public ByteArrayInputStream toInputStream() {
        return toInputStream(false);
    }

    /**
     * Returns an input stream over the bytes present now.
     *
     * @param copy true gives the stream its own copy of the bytes, so that later writes to this
     *        stream can't reach it; false shares the current buffer
     */
    public synchronized ByteArrayInputStream toInputStream(boolean copy) {
        return copy ? new ByteArrayInputStream(toByteArray()) : new ByteArrayInputStream(buf, 0, count);
    }

    /**
     * Appends the whole remaining content of the given stream; the stream is not closed.
     */
    public void readFrom(InputStream input) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            write(buffer, 0, read);
        }
    }
}
