package de.dorrevia.mtext.editor.util;

import de.dorrevia.mtext.util.StreamUtilities;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/**
 * Character array writer which can load the content of a reader and
 * provide its own content as a reader.
 *
 */
public class CharArrayReaderWriter extends CharArrayWriter {

    public CharArrayReaderWriter() {
    }

    /**
     * @param initialSize initial size of the buffer
     */
    public CharArrayReaderWriter(int initialSize) {
        super(initialSize);
    }
    
    /**
     * The reader shares the current buffer, not a copy, and covers the characters present now.
     */
    public CharArrayReader toReader() {
        return new CharArrayReaderEx(buf, 0, size());
    }
    
    /**
     * A size hint is only known for CharArrayReaderEx; other readers grow the buffer during the
     * copy.
     */
    public void loadFrom(Reader reader) throws IOException {
        int readerSize = 0;
        if (reader instanceof CharArrayReaderEx) {
            CharArrayReaderEx rw = (CharArrayReaderEx)reader;
            readerSize = rw.available();
        }
        loadFrom(reader, readerSize);
    }
    
    /**
     * Pre-grows to exactly count + readerSize so the copy need not reallocate, e.g. count 10 and
     * readerSize 90 give a buffer of 100. A readerSize of zero or less skips this.
     */
    public void loadFrom(Reader reader, int readerSize) throws IOException {
        if (readerSize > 0) {
            synchronized (lock) {
                int newcount = count + readerSize;
                if (newcount > buf.length) {
                    buf = Arrays.copyOf(buf, newcount);
                }
            }
        }
        StreamUtilities.copy(reader, this);
    }

    /**
     * Allocates the array buffer only with the space needed.
     */
    public void trim() {
        int size = size();
        char[] newbuf = new char[size];
        System.arraycopy(buf, 0, newbuf, 0, size);
        buf = newbuf;
    }

    /**
     * Provides a means to output the whole content in the log
     */
    public void debug() {
        BufferedReader rdr = new BufferedReader(toReader());
        String line = null;
        try {
            while ((line = rdr.readLine()) != null) {
                Debug.message(line, 5);
            }
        } catch (IOException e) {
            Debug.message("IOException in CharArrayReaderWriter.debug():" + e.getMessage(), 3);
        }
    }
    
    /**
     * Returns a character at a specific position
     * @param index
     * @return
     */
    public char getCharAt(int index) {
        // Checked against size rather than the buffer length, since the buffer may hold stale
        // characters past count.
        if (index >= size() || index < 0) {
            throw new IndexOutOfBoundsException("Requested " + index + ", size " + size());
        }
        return buf[index];
    }
    
    /**
     * Checks wether the array contains any characters or not.
     * @return
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public void close() {
        super.close();
        buf = new char[0];
        count = 0;
    }
    
    public String getString() {
        return new String(buf, 0, count);
    }

    /**
     * CharArrayReader which returns the number of remaining characters from available().
     *
     */
    public static class CharArrayReaderEx extends CharArrayReader{
        public CharArrayReaderEx(char[] buf, int offset, int length) {
            super(buf, offset, length);
        }
        public CharArrayReaderEx(char[] buf) {
            super(buf);
        }
        /**
         * Remaining characters, e.g. count 100 and pos 30 give 70; it is 0 at the end.
         */
        public int available() {
            return count - pos;
        }
    }
}
