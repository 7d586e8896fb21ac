/*
 * Encodes chars to single bytes through a two-stage table supplied by a subclass: the char's high
 * byte selects a base offset from mShift, and that base plus the low byte indexes mTable. A table
 * value of 0 means unmappable, except for U+0000 itself. encodeLoop takes the array path or the
 * buffer path in the same way as the decoder, and both leave the positions just past the last char
 * encoded.
 */
package de.dorrevia.mtext.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

abstract class SingleByteEncoder extends CharsetEncoder
{
    private final static int SHIFT = 8;
    private final static int MASK1 = 0xff00;
    private final static int MASK2 = 0xff;

    /**
     * Indexed by a char's high byte, 0 to 255; each entry is a base offset into mTable.
     */
    private final short[] mShift;
    private final byte[] mTable;

    protected SingleByteEncoder (Charset cs, short[] index1, byte[] index2)
    {
        super(cs, 1.0f, 1.0f);
        mShift = index1;
        mTable = index2;
    }


    public boolean canEncode (char c)
    {

        // For example, c = U+20AC reads mShift[0x20] and adds 0xAC to it.
        byte testEncode = mTable[mShift[(c & MASK1) >> SHIFT]
                                 + (c & MASK2)];

        // A zero byte is a valid result only for the NUL char.
        return testEncode != 0 || c == (char)0;
    }


    private CoderResult encodeArrayLoop (CharBuffer src, ByteBuffer dst)
    {
        char[] in = src.array();
        int inStart = src.arrayOffset() + src.position();
        int inEnd = src.arrayOffset() + src.limit();

        // With empty input the method returns UNDERFLOW before it looks at the output, so an empty
        // call succeeds even when the output is full.
        if (inStart >= inEnd)
            return CoderResult.UNDERFLOW;

        byte[] out = dst.array();
        int outStart = dst.arrayOffset() + dst.position();
        int outEnd = dst.arrayOffset() + dst.limit();

        if (outStart >= outEnd)
            return CoderResult.OVERFLOW;

        try
        {
            while (inStart < inEnd)
            {
                char c = in[inStart];

                // U+FFFE and U+FFFF are rejected before the table lookup.
                if (c >= 0xfffe)
                    return CoderResult.unmappableForLength(1);

                if (outStart >= outEnd)
                    return CoderResult.OVERFLOW;

                byte e = mTable[mShift[(c & MASK1) >> SHIFT]
                                 + (c & MASK2)];

                // A zero result for any char other than NUL reports one unmappable char, and the
                // finally block leaves that char unconsumed.
                if (e == 0 && c != 0)
                    return CoderResult.unmappableForLength(1);

                out[outStart] = e;
                inStart++;
                outStart++;
            }

            return CoderResult.UNDERFLOW;
        }
        finally
        {
            src.position(inStart - src.arrayOffset());
            dst.position(outStart - dst.arrayOffset());
        }
    }

    private CoderResult encodeBufferLoop (CharBuffer src, ByteBuffer dst)
    {
        // mark moves past a char only after the output has been checked for room; the finally
        // block rewinds src to it, so a rejected char stays unconsumed.
        int mark = src.position();
        try
        {
            while (src.hasRemaining())
            {
                char c = src.get();

                if (c >= 0xfffe)
                    return CoderResult.unmappableForLength(1);

                if (!dst.hasRemaining())
                    return CoderResult.OVERFLOW;

                byte e = mTable[mShift[(c & MASK1) >> SHIFT]
                                 + (c & MASK2)];

                if (e == 0 && c != 0)
                    return CoderResult.unmappableForLength(1);

                mark++;
                dst.put(e);
            }

            return CoderResult.UNDERFLOW;

        }
        finally
        {
            src.position(mark);
        }
    }

    protected CoderResult encodeLoop (CharBuffer src, ByteBuffer dst)
    {
        if (src.hasArray() && dst.hasArray())
            return encodeArrayLoop(src, dst);
        else
            return encodeBufferLoop(src, dst);
    }

}
