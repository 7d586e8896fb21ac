package de.dorrevia.mtext.util.source;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A wrapper for the BufferedReader. Remembers the current line number and the
 * start offset of the current line.
 *
 */
public class BufferedLineReader implements ISourceReader {
	/**
	 * Counter for the current number of lines read.
	 */
	private int mLineNumber = 0;
	
	/**
	 * Position of current line.
	 */
	private int mLineOffset;
	/**
	 * Exclusive end of the current line's text, which is the offset of its terminator. For
	 * "ab\ncd" the first line has offset 0 and end 2, and the second line has offset 3 and end 5.
	 */
	private int mLineEndOffset;
	
	/**
	 * Position of current reader process.
	 */
	private int mCurrentPosition;
	
	/**
	 * Set after a CR so that a directly following LF is not taken as an empty line. This makes
	 * CRLF count as one terminator.
	 */
	private boolean mSkipLf;
	private StringBuffer mLine = new StringBuffer();
	
	/**
	 * The wrapped reader.
	 */
	private final BufferedReader mInput;
	
	public BufferedLineReader(final Reader inputReader) {
		this(new BufferedReader(inputReader));
	}
	
	public BufferedLineReader(final BufferedReader inputReader) {
		this.mInput = inputReader;
	}
	
	public String readLine() throws IOException {
		// The counter also advances on the call that returns null at end of input.
		mLineNumber++;
		mLineOffset = mCurrentPosition;
		// Clear buffer string
		mLine.setLength(0);
		
		int c;
		while ((c = mInput.read()) > -1) {
			mCurrentPosition++;
			switch (c) {
				case '\n':
					// A LF directly after a CR belongs to the previous line
					if (!mSkipLf) {
						mLineEndOffset = mCurrentPosition - 1;
						return mLine.toString();
					} 
					mSkipLf = false;
                    // Increase offset of current line because LF has been
                    // skipped
                    mLineOffset++;
					break;
				case '\r':
					// A following LF will be skipped
					mSkipLf = true;
					mLineEndOffset = mCurrentPosition -1;
					return mLine.toString();
				default:
					// Reset skip flag for each other char
					mSkipLf = false;
				mLine.append((char) c);
			}
		}
		mLineEndOffset = mCurrentPosition;
		// Text after the last terminator is returned. An empty remainder at end of input means no
		// more lines, so null is returned. An empty line followed by a terminator is still
		// returned as "".
		return mLine.length() > 0 ? mLine.toString() : null;
    }

    /**
     * @return Returns the current line number.
     */
    public int getLineNumber() {
        return mLineNumber;
    }

    /**
     * @return Returns the start offset of the current line.
     */
    public int getLineOffset() {
        return mLineOffset;
    }

    /**
     * @return Returns the lineEndOffset.
     */
    public int getLineEndOffset() {
        return mLineEndOffset;
    }

    /**
     * @see java.io.BufferedReader#close()
     */
    public void close() throws java.io.IOException {
        this.mInput.close();
    }
}
