package de.dorrevia.mtext.tonic.render.html;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writer that will unify new line sequences of the written text based on the new line style. It does not use a two-chars buffer, but remembers whether the
 * previous char has been a '\r' so CRLF sequences are recognized if they are split between two invocations. <br>
 *
 * Note that in CRLF style a single '\r' remains unchanged.
 *
 * @see NewLineUnificationWriter.NewLineStyle
 *
 */
public class NewLineUnificationWriter extends FilterWriter {
    /**
     * Enumeration used for {@link NewLineUnificationWriter}
     *
     */
    public enum NewLineStyle {
        LF,
        CRLF
    }

    private final NewLineStyle mStyle;
    /**
     * Starts as 0, so an LF at the very start of the output is never taken as the second half of a
     * CRLF.
     */
    private int mPrevChar;

    /**
     * style must not be null, or the switch in write(int) throws a NullPointerException on the
     * first CR or LF.
     */
    public NewLineUnificationWriter(Writer out, NewLineStyle style) {
        super(out);
        this.mStyle = style;
    }

    @Override
    public void write(int c) throws IOException {
        // Examples: in LF style "a\r\nb" and "a\rb" both become "a\nb", and "\r\r" becomes "\n\n".
        // In CRLF style "a\nb" becomes "a\r\nb".
        if(c == '\r' || c == '\n') {
            switch(mStyle) {
                case LF:
                    if(c == '\n') {
                        // an LF directly after a CR belongs to the line break already written for the CR
                        if(mPrevChar != '\r') {
                            super.write(c);
                        }
                    } else {
                        // a CR is written as LF
                        super.write('\n');
                    }
                    break;
                case CRLF:
                    if(c == '\n' && mPrevChar != '\r') {
                        // a single LF is expanded to CRLF
                        super.write("\r\n");
                    } else {
                        // a CR and an LF following a CR are written unchanged
                        super.write(c);
                    }
                    break;
            }
        } else {
            // just write other characters unchanged
            super.write(c);
        }
        mPrevChar = c;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        // Runs without CR or LF go to the target in one block; each CR or LF goes through
        // write(int) so the previous-char tracking also works across calls.
        int next = next(cbuf, off, len);
        while(next > -1) {
            if(next > off) {
                super.write(cbuf, off, next - off);
                // len keeps counting what is left from off. Example: off=2, len=10, next=5 writes
                // 3 chars and leaves len 7; after the CR or LF at 5, off=6 and len=6.
                len = len - next + off;
                // Other text came between, so a following LF no longer completes a CRLF.
                mPrevChar = 0;
            }
            write(cbuf[next]);
            off = next + 1;
            --len;
            next = next(cbuf, off, len);
        }
        if(len > 0) {
            super.write(cbuf, off, len);
            mPrevChar = 0;
        }
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        int next = next(str, off, len);
        while(next > -1) {
            if(next > off) {
                super.write(str, off, next - off);
                len = len - next + off;
                mPrevChar = 0;
            }
            write(str.charAt(next));
            off = next + 1;
            --len;
            next = next(str, off, len);
        }
        if(len > 0) {
            super.write(str, off, len);
            mPrevChar = 0;
        }
    }

    /**
     * Returns the index of the first CR or LF in [start, start+len), or -1 if there is none or len
     * is 0.
     */
    private int next(char[] cbuf, int start, int len) {
        for(int i = start; i < start + len; ++i) {
            if(cbuf[i] == '\r' || cbuf[i] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private int next(String str, int start, int len) {
        for(int i = start; i < start + len; ++i) {
            char c = str.charAt(i);
            if(c == '\r' || c == '\n') {
                return i;
            }
        }
        return -1;
    }

}
