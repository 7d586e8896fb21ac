package de.dorrevia.mtext.workbench.datadictionary.indexer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Als Zwischenobjekt zwischen einem InputStream und einem Reader.
 * Liest die Bytes aus dem InputStream und berechnet die Startpositionen der
 * gefundenen Zeilen. Die Bytes werden in Zeichen gewandelt, wobei Zeichenenkodierung mit
 * mehreren Bytes wie UTF-8 mit berücksichtigt werden.<br/>
 * Die Positionen + Zeichen werden in verschiedenen ArrayList-Objekten verwaltet.
 */
class LineSearchInputStream extends FilterInputStream
{
    /**
     * Counts characters, not bytes. A UTF-8 sequence of 2 to 4 bytes counts as one.
     */
    private long mCharPosition;
    /* Wieviele Bytes noch für das Zeichen fehlen */
    private int mCharRemainder = 0;
    /* Das Byte-Array für das aktuell eingelesene Zeichen */
    private byte[] mLastChar;
    /* Wo das letzte Byte im Array eingetragen wurde */
    private int mLastCharPos;
    /* Gab es ein CR Zeichen ? */
    private boolean mCR;
    /* Liste der Zeilenstartpositionen, indiziert durch die Linie */
    private ArrayList<Long> mLineStart = new ArrayList<Long>();
    /* Liste der Linien, indiziert durch die Linie */
    private ArrayList<StringBuilder> mLines = new ArrayList<StringBuilder>();

    protected LineSearchInputStream(InputStream in)
    {
        super(in);
        // Line 0 starts at position 0, so it exists before any line break is seen.
        mLineStart.add(0L);
        mLines.add(new StringBuilder());
    }

    @Override
    public int read() throws IOException
    {
        int result = super.read();
        // The -1 returned at end of stream is not passed on.
        if (result >= 0)
        {
            checkByte(result);
        }
        return result;
    }

    /**
     * Liest Zeichen. Wenn die Zeichen Byte-Arrays sind, werden die kompletten Byte-Sequenzen verwaltet.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int result = super.read(b, off, len);
        if (result > 0)
        {
            for (int i = 0; i < result; i++)
            {
                // Bulk reads go through the same byte-by-byte state as single reads. Sign
                // extension does not matter, because only the low 8 bits are masked.
                checkByte(b[i + off]);
            }
            return result;
        }
        return result;
    }

    private void checkByte(int b)
    {
        if (mCharRemainder > 0)
        {
            // Ein Bytesequenz-Zeichen auslesen
            mCharRemainder--;
            mLastChar[mLastCharPos] = (byte) b;
            mLastCharPos++;
            if (mCharRemainder == 0)
            {
                // A CR left pending from before this character ends the previous line first.
                if (mCR)
                {
                    // Ein CR ohne LF in der Zeile -> neu anlegen
                    lineEnd();
                }
                mCR = false;
                mCharPosition++;
                // UTF-8
                try
                {
                    String s = new String(mLastChar, "UTF-8");
                    mLines.get(mLines.size() - 1).append(s);
                }
                catch (UnsupportedEncodingException e)
                {
                }
            }
        }
        else if ((b & 0x80) == 0)
        {
            // A CR followed by LF ends a single line, after the LF. A lone CR ends its line only
            // when the next character arrives, so a CR as the last byte adds no line.
            if (mCR && b != '\n')
            {
                // Ein CR ohne nachfolgendes LF
                lineEnd();
            }
            mCharPosition++;
            // Line text keeps its CR and LF terminators.
            mLines.get(mLines.size() - 1).append((char) b);
            if (b == '\n')
            {
                lineEnd();
                mCR = false;
            }
            mCR = b == '\r';
        }
        else
        {
            // Eine Bytesequenz beginnt
            if ((b & 0xf0) == 0xf0)
            {
                mCharRemainder = 3;
            }
            else if ((b & 0xe0) == 0xe0)
            {
                mCharRemainder = 2;
            }
            else
            {
                mCharRemainder = 1;
            }
            mLastChar = new byte[mCharRemainder + 1];
            mLastChar[0] = (byte) b;
            mLastCharPos = 1;
        }
    }

    private void lineEnd()
    {
        // The new line starts at the character count after the break. For "ab\ncd", line 1 starts
        // at 3.
        mLineStart.add(mCharPosition);
        mLines.add(new StringBuilder());
    }

    public long getLineStart(int line)
    {
        // A line beyond those read throws IndexOutOfBoundsException.
        return mLineStart.get(line);
    }

    public String getLine(int line)
    {
        return mLines.get(line).toString();
    }
}
