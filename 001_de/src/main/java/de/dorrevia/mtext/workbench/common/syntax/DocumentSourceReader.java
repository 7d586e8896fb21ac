package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceReader;

import java.io.IOException;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * ISource reader implementation, reading the source code from an
 * IDocument element.
 */
public class DocumentSourceReader implements ISourceReader
{
	
	/** Document. */
	private final IDocument mDocument;
	
	/** Current line offset. */
	private int mLineOffset = -1;
	/** Current line number (1 based). */
	private int mLineNumber = 0;
	/** Line end. */
	private int mLineEndOffset = -1;

	/**
	 * Constructor.
	 *
	 * @param document Document to read.
	 */
	public DocumentSourceReader(IDocument document)
	{
		mDocument = document;
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.util.source.ISourceReader#getLineEndOffset()
	 */
	public int getLineEndOffset()
	{
		return mLineEndOffset;
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.util.source.ISourceReader#getLineNumber()
	 */
	public int getLineNumber()
	{
		return mLineNumber;
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.util.source.ISourceReader#getLineOffset()
	 */
	public int getLineOffset()
	{
		return mLineOffset;
	}

	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.util.source.ISourceReader#readLine()
	 */
	public String readLine() throws IOException
	{
		// One based. The first call reads document line 0 and reports 1.
		mLineNumber++;
		try
		{
			IRegion line = mDocument.getLineInformation(mLineNumber - 1);
			mLineOffset = line.getOffset();
			// The end offset excludes the line delimiter, because the region length does not
			// include it.
			mLineEndOffset = mLineOffset + line.getLength();
			return mDocument.get(line.getOffset(), line.getLength());
		}
		catch (BadLocationException e)
		{
			// Past the last line this returns null, yet the line number still rises on each call.
			// The offsets keep the values of the last line read.
			return null;
		}
	}
}
