/*
 * Decodes a single-byte charset by indexing a table string supplied by a subclass, so the char at
 * position n is what byte n decodes to. The CharsetDecoder framework calls decodeLoop, which takes
 * the array path when both buffers are array-backed and the buffer-method path otherwise. Both
 * paths stop at the first unmappable byte or when the output is full. Both leave each buffer
 * positioned just past the last byte that was decoded.
 */
package de.dorrevia.mtext.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public abstract class SingleByteDecoder extends CharsetDecoder
{
    /**
     * Both U+FFFD in the table and an index past its end count as unmappable, so a table can mark
     * unused bytes with this char.
     */
    private final static char UNMAPPABLE_CHAR = (char)0xFFFD;

    private final String mByteToChar;

    protected SingleByteDecoder (Charset cs, String byteToCharTable)
    {
        // Exactly one char per byte, so the average and the maximum are both 1.
        super(cs, 1.0f, 1.0f);

        mByteToChar = byteToCharTable;
    }


    private CoderResult decodeAsBuffers (ByteBuffer src, CharBuffer dst)
    {
        // mark counts the bytes actually decoded; the finally block rewinds src to it, so a byte
        // that was read but rejected or could not fit stays unconsumed for the framework.
        int mark = src.position();
        try
        {
            while (src.hasRemaining())
            {
                int b = src.get();
                // The mask turns a negative byte into an index from 0 to 255; byte -1 becomes 255.
                b &= 0xff;
                char c = decode(b);

                if (c == UNMAPPABLE_CHAR)
                    return CoderResult.unmappableForLength(1);
                if (!dst.hasRemaining())
                    return CoderResult.OVERFLOW;
                dst.put(c);
                mark++;
            }

            return CoderResult.UNDERFLOW;

        }
        finally
        {
            src.position(mark);
        }

    }

    private CoderResult decodeAsArray (ByteBuffer src, CharBuffer dst)
    {
        byte[] in = src.array();
        // These indices include arrayOffset; the finally block subtracts it again to turn them
        // back into buffer positions.
        int inStart = src.arrayOffset() + src.position();
        int inEnd = src.arrayOffset() + src.limit();

        if (inStart > inEnd)
            return CoderResult.UNDERFLOW;

        char[] out = dst.array();
        int outStart = dst.arrayOffset() + dst.position();
        int outEnd = dst.arrayOffset() + dst.limit();

        if (outStart > outEnd)
            return CoderResult.OVERFLOW;

        try
        {
            while (inStart < inEnd)
            {
                char c = decode(in[inStart] & 0xff);
                if (c == UNMAPPABLE_CHAR)
                    return CoderResult.unmappableForLength(1);
                // The unmappable check comes first, so an unmappable byte is reported even when
                // the output is full.
                if (outStart >= outEnd)
                    return CoderResult.OVERFLOW;

                out[outStart] = c;
                outStart++;
                inStart++;
            }

            return CoderResult.UNDERFLOW;
        }
        finally
        {
            src.position(inStart - src.arrayOffset());
            dst.position(outStart - dst.arrayOffset());
        }
    }

    protected CoderResult decodeLoop (ByteBuffer src, CharBuffer dst)
    {
        if (src.hasArray() && dst.hasArray())
            return decodeAsArray(src, dst);
        else
            return decodeAsBuffers(src, dst);
    }

    public char decode (int byteIndex)
    {
        // For example, a table of 128 chars makes bytes 128 to 255 unmappable.
        if (byteIndex >= mByteToChar.length() || byteIndex < 0)
            return UNMAPPABLE_CHAR;

        return mByteToChar.charAt(byteIndex);
    }

}
