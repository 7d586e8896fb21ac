package de.dorrevia.mtext.util.source;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Implements a line reader similar to <code>BufferedReader</code>
 * but supports extracting the line number and the start offsets of the lines.
 */
public class BufferedLineReader implements ISourceReader
{
	private int         mLineNumber = 0;
	private int         mLineOffset;
	private int         mLineEndOffset;
	private int         mCurrentPosition;
	private boolean     mSkipLf;
	private StringBuffer mLine = new StringBuffer();
    private final BufferedReader mInput;

	public BufferedLineReader(Reader input)
	{
		this(new BufferedReader(input));
	}
	
	public BufferedLineReader(BufferedReader input)
	{
	    mInput = input;
	}

    /**
     * @see de.dorrevia.mtext.util.source.ISourceReader#readLine()
     */
	public String readLine() throws IOException
	{
		int c;
		String result = null;
		
		// Incremented even when the call returns null at the end of input.
		mLineNumber++;
		mLineOffset = mCurrentPosition;
		mLine.setLength(0);
		while((c = mInput.read()) > -1)
		{
			mCurrentPosition++;
			switch(c)
			{
			case '\r':
				mSkipLf = true;
				mLineEndOffset = mCurrentPosition - 1;
				return mLine.toString();
			case '\n':
				if(!mSkipLf)
				{
					mLineEndOffset = mCurrentPosition - 1;
					return mLine.toString();
				}
				mSkipLf = false;
				// The LF of a CRLF is read at the start of the next line, so the start offset
				// moves past it.
				mLineOffset++;
				break;
			default:
				// Only a line feed directly after a carriage return is skipped
				mSkipLf = false;
				mLine.append((char) c);
			}
		}
		mLineEndOffset = mCurrentPosition;
		// Empty text at the end of input gives null, so text ending in a line break yields no
		// extra empty line.
		result = (mLine.length() > 0) ? mLine.toString() : null;
		return result;
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceReader#getLineNumber()
	 */
	public int getLineNumber()
	{
		return mLineNumber;
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceReader#getLineOffset()
	 */
	public int getLineOffset()
	{
		return mLineOffset;
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceReader#getLineEndOffset()
	 */
	public int getLineEndOffset()
	{
		return mLineEndOffset;
	}
	
	public void close() throws IOException
	{
	    mInput.close();
	}
}
