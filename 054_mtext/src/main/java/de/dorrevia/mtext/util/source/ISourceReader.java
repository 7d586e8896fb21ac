package de.dorrevia.mtext.util.source;

import java.io.IOException;

/**
 * Line-oriented reader that also reports the number and character offsets of the line just read.
 * Callers use these to map text positions to lines.
 */
public interface ISourceReader {
    
    /**
     * Reads one line of source code and caches its position in the source code
     * before reading the line.
     */
    public String readLine() throws IOException;

    /**
     * Returns the number/index of the line being currently read.
     */
    public int getLineNumber();

    /**
     * Returns the position of the first character of the current line in the
     * source code.
     */
    public int getLineOffset();

    /**
     * Returns the position of the last character of the current line in the
     * source code. The last character in this context is that char before the
     * end-of-line marker
     */
    public int getLineEndOffset();
    
}
