/*
 * Passes every byte of the wrapped stream to the caller unchanged while also cutting those bytes
 * into lines for a ModelMetadataParser built with the chosen option. Both read methods hand their
 * bytes to processByte, which gathers them until a line end, and flushLineBuffer then decodes the
 * line and calls parseLine. At end of stream any unterminated last line is flushed, so the parser
 * from getParser is complete only after the stream has been read to its end or the parser reports
 * it finished.
 */
package de.dorrevia.mtext.util.misc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * An InputStream which parses model metadata line by line while the data
 * is read, without needing a separate parsing step.
 *
 * Note: the stream still delivers all data even after the parser has
 * finished parsing.
 */
public class ModelMetadataParsingStream extends FilterInputStream {

    private final ModelMetadataParser mParser;

    private byte[] mLineBuffer = new byte[128];

    private int mBufPos = 0;

    /**
     * Set after a CR so that a directly following LF is swallowed, making CR, LF and CRLF each end
     * one line; for "A\r\nB" the parser gets "A" at the CR and "B" at end of stream.
     */
    private boolean mSkipLF = false;

    public ModelMetadataParsingStream(InputStream in) {
        this(in, ModelMetadataParser.ParsingOption.FULL);
    }

    public ModelMetadataParsingStream(InputStream in, ModelMetadataParser.ParsingOption option) {
        super(in);
        mParser = new ModelMetadataParser(option);
    }

    public synchronized int read() throws IOException {
        int result = super.read();

        if(result != -1) {
            processByte((byte)(result & 0x00ff));
        } else if(mBufPos > 0) {
            flushLineBuffer();
        }

        return result;
    }

    public synchronized int read(byte[] b, int off, int len)
            throws IOException {
        int result = super.read(b, off, len);

        if (result != -1) {
            for(int i = off; i < off + result; i++) {
                processByte(b[i]);
            }
        } else if (mBufPos > 0) {
            flushLineBuffer();
        }

        return result;
    }

    private void processByte(byte b) {

        if(mSkipLF && b == '\n') {
            mSkipLF = false;
            return;
        }

        if(b == '\r' || b == '\n') {
            mSkipLF = b == '\r';
            flushLineBuffer();
        }
        else {
            appendByte(b);
        }
    }

    private void appendByte(byte b) {
        if(mBufPos >= mLineBuffer.length) {
            byte[] oldbuf = mLineBuffer;
            // Doubling keeps appends cheap for long lines: a 300-byte line grows the buffer from
            // 128 to 256 to 512.
            mLineBuffer = new byte[mLineBuffer.length * 2];
            System.arraycopy(oldbuf, 0, mLineBuffer, 0, oldbuf.length);
        }

        mLineBuffer[mBufPos] = b;
        mBufPos++;
    }

    private void flushLineBuffer() {
        String line;
        try {
            // Splitting on raw bytes works for UTF-8 because CR and LF bytes never occur inside a
            // multi-byte sequence.
            line = new String(mLineBuffer, 0, mBufPos, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }
        mParser.parseLine(line);
        mBufPos = 0;
    }

    public ModelMetadataParser getParser() {
        return mParser;
    }
}
