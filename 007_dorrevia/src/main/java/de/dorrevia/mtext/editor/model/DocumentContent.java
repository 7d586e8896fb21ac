/*
 * Holds a resource's full text in a char array and reads it one line at a time through a cursor,
 * with line numbering. Labels record a cursor position and line number that gotoLabel can jump
 * back to. Each label counts its jumps, and exceeding mMaxIterationCount throws
 * InfiniteGotoLoopException. rewind returns to the start and clears those counts but keeps the
 * labels. replaceUntilCurrentPosition swaps in new text before the cursor, and
 * rewindToPreviousModel re-parses from the start to move the cursor back to the last dialog model
 * line.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.util.streamio.UTF8InputStreamReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class DocumentContent
{
	public static final int MAX_GOTO_LOOP_COUNT = 65000;
	private char[] mData;
	private final HashMap <String, LabelData> mLabels;
	/**
	 * Index of the next character readLine will consume.
	 */
	private int mCurrentPosition;
	/**
	 * Start index of the most recently read line; gotoLabel also sets it to the jump target.
	 */
	private int mPreviousLinePosition;
	private int mCurrentLineNumber;
	private String mCurrentLine;
	private final String mResourceName;
	
	/**
	 * equals and hashCode use the position and the access count but not the line number.
	 */
	private final static class LabelData
	{
		private final int mDocumentPosition;
		private int mAccessCount;
		private final int mLineNumber;
		
		public LabelData (int documentPosition, int accessCount, int lineNumber)
		{
			mDocumentPosition = documentPosition;
			mAccessCount = accessCount;
			mLineNumber = lineNumber;
		}
		
		@Override
		public int hashCode ()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + mAccessCount;
			result = prime * result + mDocumentPosition;
			return result;
		}

		@Override
		public boolean equals (Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass () != obj.getClass ())
				return false;
			LabelData other = (LabelData)obj;
			if (mAccessCount != other.mAccessCount)
				return false;
			if (mDocumentPosition != other.mDocumentPosition)
				return false;
			return true;
		}
		
		public int getDocumentPosition ()
		{
			return mDocumentPosition;
		}

		public int getAccessCount ()
		{
			return mAccessCount;
		}
		
		public void incAccessCount ()
		{
			mAccessCount++;
		}

		public int getLineNumber ()
		{
			return mLineNumber;
		}

		public void resetAccessCount ()
		{
			mAccessCount = 0;
		}
	}

	private int mMaxIterationCount = MAX_GOTO_LOOP_COUNT;
	private int mParentContentStartingLineNr = 0;
	private Date mValidSince;
	
	/**
	 * When the reader wraps a ByteArrayInputStream, the buffer is sized to its available byte
	 * count plus one. UTF-8 never yields more chars than bytes, so the whole text fits and the
	 * buffer is never completely full, which avoids a doubling.
	 */
	DocumentContent (String resourceName, Reader data)
	throws IOException
	{
		mResourceName = resourceName;
		int bufLen = 8192;
		if (data instanceof UTF8InputStreamReader)
		{
			InputStream stream = ((UTF8InputStreamReader)data).getInputStream ();
			if (stream instanceof ByteArrayInputStream)
			{
				bufLen = ((ByteArrayInputStream)stream).available () + 1;
			}
		}
		char [] buf = new char [bufLen];
		int len = 0;
		// The buffer doubles whenever a read fills it completely. Reading goes on until end of
		// stream.
		int read;
		// The buffer doubles whenever a read fills it, so the next read always has room. A read
		// with zero room would return 0 and end the loop early.
		while ((read = readBuffer (data, buf, len)) > 0)
		{
			len += read;
			if (len == buf.length)
			{
				char[] tmp = new char[2 * buf.length];
				System.arraycopy (buf, 0, tmp, 0, buf.length);
				buf = tmp;
			}
		}
		// Trims to the exact length read.
		mData = new char [len];
		System.arraycopy (buf, 0, mData, 0, len);
		mLabels = new HashMap <String, LabelData> ();
	}

	DocumentContent (String resourceName, Reader data, int maxIterationCount)
	throws IOException
	{
		this (resourceName, data);
		mMaxIterationCount = maxIterationCount;
	}

	/**
	 * Maps both end of stream (-1) and an empty read to 0, which ends the caller's loop.
	 */
	private int readBuffer (Reader data, char[] buf, int len)
	throws IOException
	{
		int read = data.read (buf, len, buf.length - len);
		if (read > 0)
			return read;
		// end of stream or nothing read
		return 0;
	}
	
	/**
	 * Uses the given array directly as the content.
	 */
	DocumentContent (String resourceName, char[] data)
	{
		mData = data;
		mLabels = new HashMap <String, LabelData> ();
		mResourceName = resourceName;
	}
	
	/**
	 * Replaces any earlier label of the same name. It points at the start of the next unread line.
	 */
	void setLabel (String label)
	{
		mLabels.put (label, new LabelData (mCurrentPosition, 0, mCurrentLineNumber));
	}
	
	/**
	 * Only the first definition is kept. After line N is read it stores the start of line N with
	 * number N - 1; since readLine increments the number first, a jump re-reads line N as line N.
	 */
	void setPreviousLineLabel (String label)
	{
		LabelData labelData = mLabels.get (label);
		if (labelData == null)
		{	
			// readLine has already increased the line number
			mLabels.put (label, new LabelData (mPreviousLinePosition, 0, mCurrentLineNumber - 1));
		}
	}

	/**
	 * First definition wins. After line N it stores the start of line N + 1 with number N, so a
	 * jump continues at line N + 1.
	 */
	void setCurrentLineLabel (String label)
	{
		LabelData labelData = mLabels.get (label);
		if (labelData == null)
		{	
			mLabels.put (label, new LabelData (mCurrentPosition, 0, mCurrentLineNumber));
		}
	}
	
	/**
	 * Returns false for an unknown label. A jump is refused only once the count is already above
	 * the cap, so a label can be jumped to cap + 1 times before the exception.
	 */
	boolean gotoLabel (String label)
	throws IOException, MTextFormatException
	{
		LabelData labelData = mLabels.get (label);
		if (labelData == null)
			return false;
		if (labelData.getAccessCount () > mMaxIterationCount)
			throw new InfiniteGotoLoopException ();
		mCurrentPosition = labelData.getDocumentPosition ();
		mPreviousLinePosition = mCurrentPosition;
		mCurrentLineNumber = labelData.getLineNumber ();
		labelData.incAccessCount ();
		return true;
	}
	
	void close ()
	{
		mData = null;
	}
	
	/**
	 * A line feed ends a line. Carriage returns are not counted in the length, so the CR of a CRLF
	 * ending is dropped. At the end of the data it returns the remaining text, or null when the
	 * cursor did not move.
	 */
	String readLine ()
	throws IOException
	{
		mPreviousLinePosition = mCurrentPosition;
		int end = mCurrentPosition;
		mCurrentLineNumber++;
		while (mCurrentPosition < mData.length)
		{
			int c = mData[mCurrentPosition];
			mCurrentPosition++;
			switch (c)
			{
				case 10:
					mCurrentLine = new String (mData, mPreviousLinePosition, end - mPreviousLinePosition);
					return mCurrentLine;
				case 13:
					continue;
				default:
					end++;				
			}
		}
		mCurrentLine = (mCurrentPosition > mPreviousLinePosition)
			? new String (mData, mPreviousLinePosition, end - mPreviousLinePosition)
			: null;
		return mCurrentLine;
	}

	/**
	 * Same scan as readLine on a local index, so the cursor, line number and mCurrentLine stay
	 * untouched.
	 */
	String peekLine ()
	{
		int currentPosition = mCurrentPosition;
		int start = mCurrentPosition;
		int end = mCurrentPosition;
		while (currentPosition < mData.length)
		{
			int c = mData[currentPosition];
			currentPosition++;
			switch (c)
			{
			case 10:
				return new String (mData, start, end - start);
			case 13:
				continue;
			default:
				end++;				
			}
		}
		return (end > start)
			? new String (mData, start, end - start)
			: null;
	}

	/**
	 * mPreviousLinePosition is left as it was; the next readLine overwrites it.
	 */
	void rewind ()
	throws IOException
	{
		mCurrentPosition = 0;
		mCurrentLineNumber = 0;
		Iterator <LabelData> labels = mLabels.values ().iterator ();
		while (labels.hasNext ())
		{
			LabelData label = labels.next ();
			label.resetAccessCount ();
		}
	}
	
	/**
	 * Moves the cursor to the end, so the next readLine returns null.
	 */
	void fastForward ()
	{
		mCurrentPosition = mData.length;
	}
	
	int getCurrentLineNumber ()
	{
		return mCurrentLineNumber;
	}
	
	/**
	 * Returns the part after the first tab, or the whole name when there is none.
	 */
	public String getResourceName ()
	{
		int idx = mResourceName.indexOf ('\t');
		return (idx > -1)
			? mResourceName.substring (idx + 1)
			: mResourceName;
	}
	
	public String getCurrentLine ()
	{
		return mCurrentLine;
	}

	public void replaceUntilCurrentPosition (Reader data)
	throws IOException
	{
		CharArrayReaderWriter result = new CharArrayReaderWriter ();
		result.loadFrom (data);
		int pos = result.size ();
		result.write (mData, mCurrentPosition, mData.length - mCurrentPosition);
		rewind ();
		mData = result.toCharArray ();
		while (mCurrentPosition < pos && readLine () != null)
			;
	}

	/**
	 * Resolves no variables and reports nothing as not implemented. It only tracks whether dialogs
	 * are interpreted, which is true unless protection is on without EXPLAIN among the allowed
	 * operations.
	 */
	private static class RewindHandler extends AbstractMTextDocumentSyntaxHandler
	{
		private boolean mInterpretDialogs = true;
		
		@Override
		public String resolveVariables (MTextCommand command, String line) throws MTextFormatException
		{
			return line;
		}

		@Override
		public NotImplementedException notImplemented (MTextCommand command, String method)
		{
			return null;
		}
		
		@Override
		public void handlePro (boolean protection, AllowedOperation[] allowedOperations) throws MTextFormatException
		{
			protection = protection && !Arrays.asList (allowedOperations).contains (AllowedOperation.EXPLAIN);
			mInterpretDialogs = !protection;
		}
		
		public boolean isInterpretDialogs ()
		{
			return mInterpretDialogs;
		}
	}
	
	/**
	 * Scans from the start up to, but not including, the line that reaches the old cursor. Command
	 * lines update protection, with format errors ignored, and each '#' line whose name (the text
	 * before any ';') is not in noDialogModels becomes the candidate, so the last one wins.
	 * Without a candidate it writes all text and returns false with the cursor at the start.
	 * Otherwise it writes the text before the model line and stops just before that line.
	 */
	public boolean rewindToPreviousModel (Writer previousContent, Set <String> noDialogModels)
	throws IOException
	{
		int pos = mCurrentPosition;
		rewind ();
		int modelPosition = -1;
		RewindHandler handler = new RewindHandler ();
		MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser (handler);
		for (; mCurrentPosition < pos; )
		{
			int prev = mCurrentPosition;
			String line = readLine ();
			if (line == null || mCurrentPosition >= pos)
				break;
			if (line.length () > 3 && line.charAt (0) == '.')
			{
				MTextCommand cmd = MTextCommand.getCommand (line);
				try
				{
					parser.parseCommand (cmd, line);
				}
				catch (MTextFormatException e)
				{
					// ignore
				}
			}
			if (handler.isInterpretDialogs ())
			{
				if (line.startsWith ("#"))
				{
					int param = line.indexOf (';');
					String modelName = (param > -1) ? line.substring (0, param) : line;
					if (! noDialogModels.contains (modelName))
						modelPosition = prev;
				}
			}
		}
		
		rewind ();
		if (modelPosition < 0)
		{
			previousContent.write (mData);
			return false;
		}
		
		previousContent.write (mData, 0, modelPosition);
		while (mCurrentPosition < modelPosition)
		{
			if (readLine () == null)
				return false;
		}
		return true;
	}
	
	public void setMaxIterationCount (int maxIterationCount)
	{
		mMaxIterationCount = maxIterationCount;
	}
	
	/**
	 * Shows at most the first 120 characters and always appends "...".
	 */
	@Override
	public String toString ()
	{
		StringBuffer result = new StringBuffer ();
		result.append (new String (mData, 0, Math.min (mData.length, 120)));
		result.append ("...");
		return result.toString ();
	}

	Date getValidSince ()
	{
		return mValidSince;
	}

	void setValidSince (Date validSince)
	{
		mValidSince = validSince;
	}

	public int getParentContentStartingLineNr ()
	{
		return mParentContentStartingLineNr;
	}

	public void setParentContentStartingLineNr (int startingLineNr)
	{
		mParentContentStartingLineNr = startingLineNr;
	}
}
