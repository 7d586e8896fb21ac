package de.dorrevia.mtext.afpbox.internal.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Utility class for {@link PushbackInputStream}.
 * 
 */
public class PushBackInputStreamUtil {

    private PushBackInputStreamUtil() {
        // private c'tor prevents instantiation
    }

    /**
     * Create an input stream which prepends the specified byte to another input stream.
     * 
     * @param firstByte  the byte to prepend
     * @param in  the input stream for reading all further bytes
     * @return a pushback input stream
     * @throws IOException prepending the first byte failed
     */
    public static InputStream newInputStream(int firstByte, InputStream in) throws IOException {
        // The default pushback buffer holds one byte, which is enough for the single unread below.
        PushbackInputStream pushbackInputStream = new PushbackInputStream(in);
        // unread(int) stores only the low 8 bits, so -1 is pushed back as the byte 0xFF, not as
        // end of stream.
        pushbackInputStream.unread(firstByte);
        return pushbackInputStream;
    }

    /**
     * Create an input stream which prepends the specified bytes to another input stream.
     * 
     * @param firstBytes  the bytes to prepend
     * @param in  the input stream for reading all further bytes
     * @return a pushback input stream
     * @throws IOException prepending the bytes failed
     */
    public static InputStream newInputStream(byte[] firstBytes, InputStream in) throws IOException {
        // The buffer is sized exactly to firstBytes, so any further unread on the returned stream
        // throws. An empty array makes the constructor throw IllegalArgumentException.
        PushbackInputStream pushbackInputStream = new PushbackInputStream(in, firstBytes.length);
        // The bytes are read back in their array order.
        pushbackInputStream.unread(firstBytes);
        return pushbackInputStream;
    }
}
