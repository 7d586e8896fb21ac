/*
 * Holds characters written through the inherited CharArrayWriter methods and reads them back
 * through the same internal buffer. toReader, getCharAt and getString see only the first size()
 * characters. loadFrom copies a whole Reader in, growing the buffer once up front when the
 * reader's remaining length is known. close empties the buffer, so every read after it sees zero
 * characters.
 */
package de.dorrevia.mtext.editor.util;

import de.dorrevia.mtext.util.StreamUtilities;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/** Combination of a {@link CharArrayReader} and {@link CharArrayWriter}.
 */
public class CharArrayReaderWriter extends CharArrayWriter {
    public CharArrayReaderWriter() {
        super();
    }

    public CharArrayReaderWriter(int initialSize) {
        super(initialSize);
    }

    /**
     * The reader shares buf but stops at the current size, so characters written later are not
     * seen by it. It is a CharArrayReaderEx so that loadFrom can ask how much of it remains.
     */
    public CharArrayReader toReader() {
        return new CharArrayReaderEx(this.buf, 0, this.size());
    }

    /**
     * Only a CharArrayReaderEx reports how many characters remain. For any other reader the size
     * stays 0, and the pre-growing step is skipped.
     */
    public void loadFrom(Reader reader) throws IOException {
        int readerSize = 0;
        if (reader instanceof CharArrayReaderEx) {
            readerSize = ((CharArrayReaderEx) reader).available();
        }
        loadFrom(reader, readerSize);
    }

    public void loadFrom(Reader reader, int readerSize) throws IOException {
        // grow the buffer in advance, as CharArrayWriter.write() does
        if (readerSize > 0) {
            synchronized (this.lock) { // this.lock is the same as "synchronized(this)" used in CharArrayWriter
                // Grows to exactly count plus readerSize. For example, 10 held plus 50 remaining
                // gives a 60-char buffer, so writing those characters needs no further
                // reallocation.
                int newcount = count + readerSize;
                if (newcount > buf.length) {
                    buf = Arrays.copyOf(buf, newcount);
                }
            }
        }
        StreamUtilities.copy(reader, this);
    }

    /**
     * Cuts the capacity down to size() characters. count is unchanged, so the content stays the
     * same.
     */
    public void trim() {
        int size = this.size();
        char[] newbuf = new char[size];
        System.arraycopy(this.buf, 0, newbuf, 0, size);
        this.buf = newbuf;
    }

    public void debug() {
        BufferedReader rdr = new BufferedReader(this.toReader());
        try {
            String line;
            while ((line = rdr.readLine()) != null) {
				Debug.message(line, 5);
            }
        }
        catch (IOException e) {
            Debug.message("IOException in CharArrayReaderWriter.debug():" + e.getMessage(), 3);
        }
    }

    /**
     * Bounds are checked against size(), not buf.length, so spare capacity past the written
     * characters is never returned.
     */
    public char getCharAt(int i) {
        if ((i >= this.size()) || (i < 0))
            throw new IndexOutOfBoundsException("Requested " + i + ", size " + this.size());
        return this.buf[i];
    }

    public boolean isEmpty() {
        if (this.size() == 0)
            return true;
        else
            return false;
    }

    public static class CharArrayReaderEx extends CharArrayReader {
        public CharArrayReaderEx(char[] buf, int offset, int length) {
            super(buf, offset, length);
        }

        public CharArrayReaderEx(char[] buf) {
            super(buf);
        }

        /**
         * Counts the characters between the current read position and the end set at construction,
         * so the value shrinks as the reader is consumed.
         */
        public int available() {
            return this.count - this.pos;
        }
    }

    @Override
    public void close() {
        super.close();
        // An empty array and a zero count make size(), getString and toReader return nothing from
        // here on.
        this.buf = new char[0];
        this.count = 0;
    }

    public String getString() {
        return new String(this.buf, 0, this.count);
    }
}
