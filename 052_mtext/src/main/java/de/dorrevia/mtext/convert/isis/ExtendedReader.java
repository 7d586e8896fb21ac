package de.dorrevia.mtext.convert.isis;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** 
 * This class gets a 'BufferedReader' as input and provides a 'readLine'
 * method for reading lines in the input.
 * When the 'mark()' method is called an internal buffer is created and
 * the methods 'readLine()' tries to read the input from the internal
 * buffer and read only from the original 'BufferedReader' when lines
 * are not read from the internal buffer.
 * When the 'reset()' method is called the position will be reset to
 * position of the 'mark()' method call.
 *
 * The lines passed was readed in the internal buffer will be dropped when method 'mark()' is called.
 * 
 */

public class ExtendedReader 
{
	/** The original 'BufferedReader' from when the lines will be retrieved. */
	BufferedReader mReader = null;
  
	/** When List is 'null' it means that it will not be inside a 'mark()' transaction,
	 * otherwise the 'readLine()' method will read from this internal buffer and if not 
	 * available (means 'mPosition' is greater the 'mLines.size()') then read the next line
	 * from the original reader into the buffer and read then from the list. */
	List<String> mLines = null;
  
	/** The 'index' of position where the 'readLine()' method will read from the current list.
	 * The next 'readLine()' will read at the value from 'mPosition' and then 
	 * increment 'mPosition' by one. */
	int mPosition = 0;
  
  /**
    * Creates the 'ExtendedReader' instance.
    * @param AReader The 'BufferedReader' from when the lines will be retrieved.
    */
	public ExtendedReader( BufferedReader AReader )
	{
		mReader = AReader;
		mLines = null;
		mPosition = 0;
	}    
  
	/**
	 * Reads a line as a String from the 'BufferedReader'. When inside a 'mark()' transaction
	 * it reads from the internal buffer.
	 * @return a line as a String from the 'BufferedReader'.
	 * @throws java.io.IOException
	 */
	public String readLine() throws IOException
	{
		// Once mark() has been called mLines never becomes null again, so every later read, also
		// after reset(), goes through the buffer.
		if( mLines == null )
		{   
			// Not in a transaction with 'mark()', read
			// one line from the original reader.
			return mReader.readLine();
		}
		else
		{
			// In a transaction with 'mark()', check if not all lines in the 
			// buffer was readed.
			if( mPosition >= mLines.size() )
			{
				// The position is greater then the lines in the internal buffer,
				// read one line from the original reader and store in the buffer.
				String lLine = mReader.readLine();
				// At end of input null is returned without advancing mPosition, so repeated calls
				// keep returning null and mPosition never exceeds mLines.size().
				if( lLine == null ) return null;
				mLines.add( lLine );
			}

			// return the current line in the internal buffer and advance the position.
			String	lLineTemp = mLines.get( mPosition );
			mPosition++;
			return lLineTemp;
		}
	}

	/**
	 * Method for begin of a transaction. Creating a internal buffer and/or copy
	 * the next lines from the original reader to the internal buffer.
	 */
	public void mark()
	{
		// A later mark() keeps only the buffered lines from mPosition on, so lines peeked but not
		// yet read again are still replayed. They are copied into a new list, so the old buffer
		// and the lines before mPosition are released.
		if( mLines == null )
			mLines = new ArrayList<String>();
		else
		{
			// Copy only the lines from the position to the end to the internal buffer.
			mLines = new ArrayList<String>( mLines.subList( mPosition, mLines.size() ) );
		}
		mPosition = 0;
	}

	/**
	 * Method for end of a transaction. Reseting the position to the line 
	 * where the transaction begins.
	 */
	public void reset()
	{
		// The buffer is kept: lines read since mark() are returned again in the same order before
		// mReader is read further.
		mPosition = 0;
	}

	/**
	 * Dummy method for having an close method like the Java I/O classes
	 */
	public void close(){}
}
