/*
 * Encodes each char to one byte through a two-level lookup: the char's high byte selects an offset
 * in the shift table, and the low byte is added to that offset to index the byte table. encodeLoop
 * uses a direct-array loop when both buffers expose arrays, and a get/put loop otherwise. Both
 * loops reject 0xFFFE and 0xFFFF, return OVERFLOW when the output is full, and treat a zero table
 * byte as unmappable unless the char is NUL.
 */
package de.dorrevia.mtext.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

abstract class SingleByteEncoder extends CharsetEncoder {
    private final static int MASK1 = 0xFF00;
    private final static int MASK2 = 0x00FF;
    private final static int SHIFT = 8;
    
    /**
     * Holds offsets into mTable, indexed by the char's high byte (0 to 255).
     */
    private final short mShift[];
    private final byte[] mTable;
    
    protected SingleByteEncoder(Charset cs, short shift[], byte[] table) {
            super(cs, 1.0f, 1.0f);
    
            mShift = shift;
            mTable = table;
        }

        @Override
        public boolean canEncode(char c) {
            // For c = 0x0141 the index is mShift[0x01] + 0x41.
            byte testEncode = mTable[mShift[(c & MASK1) >> SHIFT] + (c & MASK2)];
            
            // a zero entry means unmappable, except for the NUL character itself
            return testEncode != 0 || c == 0;
        }

        private CoderResult encodeArrayLoop(CharBuffer src, ByteBuffer dst) {
            char[] sa = src.array();
            int sp = src.arrayOffset() + src.position();
            int sl = src.arrayOffset() + src.limit();
            if (sp >= sl) {
                return CoderResult.UNDERFLOW;
            }
            byte[] da = dst.array();
            int dp = dst.arrayOffset() + dst.position();
            int dl = dst.arrayOffset() + dst.limit();
            if (dp >= dl) {
                return CoderResult.OVERFLOW;
            }

            try {

                while (sp < sl) {
                    char c = sa[sp];

                    // 0xFFFE and 0xFFFF are reported as unmappable without consulting the tables.
                    if (c >= 0xfffe) {
                        return CoderResult.unmappableForLength(1);
                    }
                    
                    if (dl - dp < 1) {
                        return CoderResult.OVERFLOW;
                    }
                    
                    byte b = mTable[mShift[(c & MASK1) >> SHIFT] + (c & MASK2)];
                    
                    // NUL legitimately maps to byte 0, so it cannot be told apart from an empty
                    // slot by the byte alone.
                    if ((b != 0 || c == 0)) {
                        da[dp++] = b;
                        sp++;
                        
                        continue;
                    }
                    
                    return CoderResult.unmappableForLength(1);
                }

                return CoderResult.UNDERFLOW;
            } finally {
                // Writes the array cursors back even on an early return, so a rejected char stays
                // unconsumed at src.position().
                src.position(sp - src.arrayOffset());
                dst.position(dp - dst.arrayOffset());
            }
        }

        private CoderResult encodeBufferLoop(CharBuffer src, ByteBuffer dst) {
            // get() advances the position even for a char that is then rejected, so mark counts
            // only the chars actually encoded.
            int mark = src.position();

            try {
                while(src.hasRemaining()) {
                    char c = src.get();
                    
                    if (c >= 0xfffe) {
                        return CoderResult.unmappableForLength(1);
                    }
                    
                    if (!dst.hasRemaining()) {
                        return CoderResult.OVERFLOW;
                    }
                    
            
                    byte b = mTable[mShift[(c & MASK1) >> SHIFT] + (c & MASK2)];
                    
            if ((b != 0 || c == 0)) {
                        mark++;
                        dst.put(b);
                        
                        continue;
                    }
                    
                    return CoderResult.unmappableForLength(1);
                }

                return CoderResult.UNDERFLOW;
            }
            finally {
                // Rewinding to mark un-reads the char that caused OVERFLOW or an unmappable
                // result.
                src.position(mark);
            }
        }
        
        @Override
        protected CoderResult encodeLoop(CharBuffer src, ByteBuffer dst) {
            // Array access is only possible when both buffers are array-backed.
            if (src.hasArray() && dst.hasArray()) {
                return encodeArrayLoop(src, dst);
            }
            
            return encodeBufferLoop(src, dst);
        }
}
