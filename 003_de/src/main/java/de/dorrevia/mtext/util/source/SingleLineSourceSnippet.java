/*
 * Holds at most one source line for a syntax element, while the ISourceCode it points to stores
 * the actual lines. Adding creates or adopts a line only while none is held, and clear, remove and
 * removeTagged delete the held line from the source and reset it to null. set rewrites the held
 * line in place when its tag matches; otherwise it drops the line and inserts a new one at the
 * position chosen by InsertionPoint. Several operations do nothing when no source is attached.
 */
package de.dorrevia.mtext.util.source;

/**
 * Allows to attach a single source code line to a syntax model element.
 */
public class SingleLineSourceSnippet implements ISourceSnippet
{
	/**
	 * The single held line; null means the snippet is empty, which size() reports as 0.
	 */
	private ISourceCodeLine mLine;
	private ISourceCode     mSource;

    public SingleLineSourceSnippet(ISourceCode source)
    {
        mSource = source;
    }

    public SingleLineSourceSnippet(ISourceCode source, ISourceCodeLine line)
    {
        mSource = source;
        mLine = line;
    }
    
    /**
	 * @see de.dorrevia.mtext.util.source.ISourceSnippet#add(java.lang.String, java.lang.Object)
	 */
	public void add(String text, Object tag)
	{
		// Only one line can be held, so adding to a snippet that already has one throws instead of
		// replacing it.
		if(mLine != null)
		{
			throw new UnsupportedOperationException();
		}
		// Without a source there is nowhere to create the line, so the call is ignored and the
		// snippet stays empty.
		if(mSource == null)
		{
			return;
		}
		
		ISourceCodeLine line = mSource.add(text, tag);
		mLine = line;
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceSnippet#add(de.dorrevia.mtext.util.source.ISourceCodeLine)
	 */
	public void add(ISourceCodeLine line)
	{
		if(mLine != null)
		{
			throw new UnsupportedOperationException();
		}
		mLine = line;
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceSnippet#add(de.dorrevia.mtext.util.source.ISourceSnippet)
	 */
	public void add(ISourceSnippet source)
	{
		// A snippet with more than one line cannot be taken over, and an empty one leaves this
		// snippet unchanged; with exactly one line, that line goes through add(ISourceCodeLine).
		if((mLine != null) || source.size() > 1)
		{
			throw new UnsupportedOperationException();
		}
		if(source.size() > 0)
		{
			add(source.get(0));
		}
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceSnippet#clear()
	 */
	public void clear()
	{
		// The line is deleted from the backing source as well, not only dropped from this snippet.
		if(mLine != null)
		{
			mSource.remove(mLine);
			mLine = null;
		}
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceSnippet#find(java.lang.Object)
	 */
	public ISourceCodeLine find(Object tag)
	{
		if(mLine == null)
		{
			return null;
		}
		
		return SourceSnippet.compareTag(mLine.getTag(), tag) ? mLine : null;
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceSnippet#get(int)
	 */
	public ISourceCodeLine get(int index) throws ArrayIndexOutOfBoundsException
	{
		// Only index 0 is valid, and only while a line is held; the message reports 0 or 1 lines
		// available.
		if((mLine == null) || (index != 0))
		{
			throw new ArrayIndexOutOfBoundsException("Requested: " + index + 
				" available " + (mLine == null ? "0" : "1"));
		}
		
		return mLine;
	}
	
	
	/**
	 * @return Returns the text of the line or null if there is no line.
	 */
	public String getText()
	{
		return (mLine == null) ? null : mLine.getText();
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceSnippet#get(java.lang.Object)
	 */
	public ISourceCodeLine get(Object tag)
	{
		if((mLine != null) && SourceSnippet.compareTag(mLine.getTag(), tag))
		{
			return mLine;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceSnippet#getSource()
	 */
	public ISourceCode getSource()
	{
		return mSource;
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceSnippet#remove(java.lang.Object)
	 */
	public ISourceCodeLine remove(Object tag)
	{
		if(mSource == null)
		{
			return null;
		}

		if(mLine == null)
		{
			return null;
		}
		
		if(SourceSnippet.compareTag(mLine.getTag(), tag))
		{
			ISourceCodeLine result = mLine;
			mSource.remove(result);
			mLine = null;
			return result;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceSnippet#removeTagged()
	 */
	public void removeTagged()
	{
		if(mSource == null)
		{
			return;
		}
		
		// Untagged lines are kept; only a line with a non-null tag is removed.
		if((mLine != null) && (mLine.getTag() != null))
		{
			mSource.remove(mLine);
			mLine = null;
		}
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceSnippet#set(de.dorrevia.mtext.util.source.ISyntaxElement, java.lang.String, java.lang.Object, de.dorrevia.mtext.util.source.InsertionPoint, java.lang.Object)
	 */
	public void set(ISyntaxElement syntaxElement, 
					String newValue, 
					Object tag,
					InsertionPoint insertAt,
					Object insertTag)
	{
		if(mSource == null)
		{
			return;
		}
		
		// When the held line has the same tag, its text is updated in place and its position is
		// kept.
		if((mLine != null) && SourceSnippet.compareTag(mLine.getTag(), tag))
		{
			mSource.set(mLine, newValue, tag);
		}
		else
		{
			// The old line is removed first, so that the new one is placed by the insertion rules
			// below.
			clear();
			switch(insertAt)
			{
			case SOURCE_TOP:
				mLine = mSource.insert(0, newValue, tag);
				break;
			case SOURCE_BOTTOM:
			// These positions are relative to the snippet or to one of its tags and add nothing
			// for a single line, so they append at the end of the source.
			case SNIPPET_TOP:
			case SNIPPET_BOTTOM:
			case BEFORE_TAG:
			case AFTER_TAG:
				mLine = mSource.add(newValue, tag);
				break;
			case BEFORE_SOURCE_LINE:
				// If the reference is not an ISourceCodeLine, or indexOf does not find it in the
				// source (-1), the new line is appended instead.
				if(insertTag instanceof ISourceCodeLine)
				{
					int index = mSource.indexOf((ISourceCodeLine) insertTag);
					
					if(index > -1)
					{
						mLine = mSource.insert(index, newValue, tag);
						return;
					}
				}
				mLine = mSource.add(newValue, tag);
				break;
			case AFTER_SOURCE_LINE:
				if(insertTag instanceof ISourceCodeLine)
				{
					int index = mSource.indexOf((ISourceCodeLine) insertTag);
					
					if((index > -1) && (index < mSource.size()))
					{
						// Inserting at index + 1 puts the new line directly below the reference; a
						// reference at index 3 gives the new line index 4.
						mLine = mSource.insert(index + 1, newValue, tag);
						return;
					}
				}
				mLine = mSource.add(newValue, tag);
				break;
			case AFTER_SOURCE_TAG:
				{
					// findIndex locates a line by its tag; if none matches, the new line is
					// appended.
					int index = mSource.findIndex(insertTag);
					if((index > -1) && (index < mSource.size()))
					{
						mLine = mSource.insert(index + 1, newValue, tag);
						return;
					}
					mLine = mSource.add(newValue, tag);
					break;
				}
			case BEFORE_SOURCE_TAG:
				{
					int index = mSource.findIndex(insertTag);
					if(index > -1)
					{
						mLine = mSource.insert(index, newValue, tag);
						return;
					}
					mLine = mSource.add(newValue, tag);
					break;
				}
			default:
				throw new IllegalArgumentException();
			}
		}		
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceSnippet#size()
	 */
	public int size()
	{
		return mLine == null ? 0 : 1;
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceSnippet#createNew()
	 */
	public ISourceSnippet createNew()
	{
		// The new snippet shares the source but holds no line, which is what
		// AbstractSyntaxElement.clone relies on.
		return new SingleLineSourceSnippet(mSource);
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISourceSnippet#setSource(de.dorrevia.mtext.util.source.ISourceCode)
	 */
	public void setSource(ISourceCode value)
	{
		mSource = value;
	}
}
