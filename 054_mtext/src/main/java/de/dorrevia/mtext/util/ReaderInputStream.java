package de.dorrevia.mtext.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * This class converts a Reader to an InputStream.
 * <p/>
 * Characters are encoded with the given character set, bytes are generated on an as-needed basis.
 *
 */
public class ReaderInputStream
    extends InputStream
{
    private final Reader mReader;
    private final StringEncoder mEncoder;
    /**
     * One char per read, or two for a surrogate pair, so the encoder works on a single code point
     * at a time.
     */
    private final char[] mChars;
    private final CharBuffer mCharBuffer;
    private final byte[] mByteBuffer;
    private int mNextBytePos;
    private int mByteCount;

    public ReaderInputStream(Reader reader, String characterSet)
    {
        mReader = reader;
        // Unknown or illegal charset names throw from Charset.forName.
        Charset charset = Charset.forName(characterSet);
        mEncoder = new StringEncoder(charset);
        mChars = new char[2];
        mCharBuffer = CharBuffer.wrap(mChars);
        // Sized to the encoder's maximum for two chars, so one encoded char or surrogate pair
        // always fits and overflow cannot occur.
        mByteBuffer = new byte[2 * mEncoder.maxBytesPerChar()];
        mNextBytePos = 0;
        mByteCount = 0;
    }

    private static class StringEncoder
    {
        private CharsetEncoder mCharsetEncoder;

        private StringEncoder(Charset cs)
        {
            mCharsetEncoder = cs
                .newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        }

        int encode(CharBuffer cb, byte[] ba)
        {
            // Each char is encoded as complete input (endOfInput true), so the encoder must be
            // reset before every use.
            mCharsetEncoder.reset();

            ByteBuffer bb = ByteBuffer.wrap(ba);
            try
            {
                // With REPLACE for both malformed and unmappable input, only overflow could fail
                // here, and the buffer size rules that out.
                CoderResult cr = mCharsetEncoder.encode(cb, bb, true);
                //noinspection Duplicates
                if (!cr.isUnderflow())
                    cr.throwException();
                cr = mCharsetEncoder.flush(bb);
                //noinspection Duplicates
                if (!cr.isUnderflow())
                    cr.throwException();
            }
            catch (CharacterCodingException x)
            {
                // Substitution is always enabled,
                // so this shouldn't happen
                throw new Error(x);
            }
            return bb.position();
        }

        int maxBytesPerChar()
        {
            return (int) mCharsetEncoder.maxBytesPerChar();
        }
    }

    public int read()
        throws IOException
    {
        // Refill only after all bytes of the previous char are handed out. For a one-char read,
        // Reader.read returns 1 or -1.
        if (mNextBytePos >= mByteCount)
        {
            int read = mReader.read(mChars, 0, 1);
            if (read == -1)
                return -1;
            int len = 1;
            if (Character.isHighSurrogate(mChars[0]) && mReader.read(mChars, 1, 1) == 1)
                len = 2;

            mNextBytePos = 0;
            // Encoding advanced the buffer position, so reset it to cover the newly read chars.
            mCharBuffer.clear();
            mCharBuffer.limit(len);
            mByteCount = mEncoder.encode(mCharBuffer, mByteBuffer);
        }
        // Masking maps a byte such as -1 to 255, so only end of input returns -1.
        int idx = mNextBytePos;
        mNextBytePos++;

        // bytes must be returned as values from 0 to 255
        return mByteBuffer[idx] & 0xFF;
    }
}
