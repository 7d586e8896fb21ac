/*
 * Mirrors an Eclipse IDocument as the line list of SourceCode and keeps the two in sync in both
 * directions. The constructor copies the document's lines and registers a listener. Before each
 * document edit is applied, the listener replays it on the line list and fires a summary event. In
 * the other direction, the overridden fireSourceCodeEvent writes line-level changes back into the
 * document. The shared mProcessEvents flag stops each direction from echoing the other. dispose
 * detaches the listener.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IRegion;

/**
 * Source code implementation that is connected with an
 * IDocument and keeps both in sync. 
 */
public class DocumentSourceCode extends SourceCode
{

	/** Line delimiter. */
	private static final String LINE_DELIMITER =
		System.getProperty("line.separator", "\n"); //$NON-NLS-1$ //$NON-NLS-2$

	/** Document. */
    private final IDocument mDocument;
	/** Document listener. */
    private final IDocumentListener mDocumentListener;
	/** Process events. */
	private boolean mProcessEvents;
	
    /**
     * Constructor.
     *
     * @param document Document.
     */
    public DocumentSourceCode(IDocument document)
    {
    	mDocument = document;
 		int cnt = mDocument.getNumberOfLines();
        try
        {
        	for (int i = 0; i < cnt; i++)
        	{
        		IRegion offset = mDocument.getLineInformation(i);
        		String text = mDocument.get(offset.getOffset(), offset.getLength());
        		// A document ending in a delimiter reports an empty last line, which is skipped.
        		// For example, "a\nb\n" has three document lines, but only "a" and "b" are stored.
        		if ((i < cnt - 1) || (text.length() > 0))
        			add(text, null);
        	}
        }
        catch (BadLocationException e)
        {
        	// On failure the lines read so far stay loaded, and the listener is still attached
        	// below.
        	e.printStackTrace();
        }
        mDocumentListener = createDocumentListener();
        document.addDocumentListener(mDocumentListener);
        // The flag stays false (its default) until loading is done, so any source code events
        // fired by add during loading return early and never write back into the document.
        mProcessEvents = true;
    }

    /**
     * Creates document listener.
     *
     * @return Document listener.
     */
    private IDocumentListener createDocumentListener()
    {
    	return new IDocumentListener()
		{

			public void documentAboutToBeChanged(DocumentEvent event)
			{
				// A false flag means the edit comes from fireSourceCodeEvent, whose line list
				// already holds the change, so replaying it here would apply it twice.
				if (!mProcessEvents)
					return;
				mProcessEvents = false;
				
				ISourceCodeLine firstLine = null;
				int firstLineNr = 0;
				int linesAdded = 0;
				try
				{
					int removed = event.getLength();
					int offset = event.getOffset();
					IDocument document = event.getDocument();
					
					int lineNr = document.getLineOfOffset(offset);
	                firstLineNr = lineNr;
					int lineOffset = document.getLineOffset(lineNr);
					// keep is the column where the edit starts. A line starting at offset 10 with
					// the edit at offset 13 gives keep 3.
					int keep = offset - lineOffset;
	        
					// An edit on the trailing empty line that the constructor skipped needs that
					// line to exist before get(lineNr) is called.
					if (lineNr == size())
					{
						// last line with line distance
						add("", null); //$NON-NLS-1$
					}
					
					// remove text
					ISourceCodeLine line = get(lineNr);
	                firstLine = line;
					// Each pass cuts at most r characters after keep from the current line. For
					// "abcdef" with keep 2 and removed 3, r is 4, capped to 3, and the line
					// becomes "ab" + "f" = "abf".
					while (removed > 0)
					{
						int lineLength = line.getLength();
						int r = lineLength - keep;
						
						if (r > removed)
							r = removed;
						if (r > 0)
						{
							String lineText = line.getText();
							StringBuffer t = new StringBuffer();
							if (keep > 0)
								t.append(lineText.substring(0, keep));
							if (lineLength > keep + r)
								t.append(lineText.substring(keep + r));
			                set(line, t.toString(), line.getTag());
			                removed -= r;
						}

						// The removal runs past the line end. The delimiter is counted as removed
						// and the next line is joined onto this one, so the following pass cuts
						// from the joined text and linesAdded drops by one.
						if (removed > 0)
						{
							String delim = document.getLineDelimiter(lineNr);
							removed -= delim.length();
							String lineText = line.getText();
				            if (lineNr + 1 < size())
				            {
								ISourceCodeLine nextLine = get(lineNr + 1);
								lineText += nextLine.getText();
				                set(line, lineText, line.getTag());
				                remove(nextLine);
				            }
				            else
				            	set(line, lineText, line.getTag());
				            linesAdded--;
						}
					}
					
					// insert text
					String text = event.getText();
					int textLength = text.length();					
					// Carriage returns are dropped and each '\n' splits the line. For "abcd" with
					// keep 2 and inserted "X\nY", the current line becomes "abX", a new line "cd"
					// is inserted with keep reset to 0, and the closing step turns it into "Y" +
					// "cd" = "Ycd".
					if (textLength > 0)
					{
						StringBuffer t = new StringBuffer(); 
						if (keep > 0)
							t.append(line.getText().substring(0, keep));
						
						for (int i = 0; i < textLength; i++)
						{
							char c = text.charAt(i);
							switch (c)
							{
							case '\r':
								break;
							case '\n':
								{
									String moveText;
									if (keep < line.getLength())
										moveText = line.getText().substring(keep);
									else
										moveText = ""; //$NON-NLS-1$
						            set(line, t.toString(), line.getTag());
									lineNr++;
									
									line = insert(lineNr, moveText, null);
									linesAdded++;
									t.setLength(0);
									keep = 0;
								}
								break;
							default:
								t.append(c);
								break;
							}
						}
						
						if (t.length() > 0)
						{
							if (keep < line.getLength())
								t.append(line.getText().substring(keep));
				            set(line, t.toString(), line.getTag());
						}
					}
				}
				catch (BadLocationException e)
				{
					CommonPlugin.logError(getClass(), e.getMessage(), e);
				}
				catch (RuntimeException e)
				{
					CommonPlugin.logError(getClass(), e.getMessage(), e);
				}
				finally
				{
					// The flag is restored even after a logged failure; otherwise every later edit
					// in either direction would be ignored.
					mProcessEvents = true;
				}
				
				// notify listeners about the whole change (event type 5)
				try
				{
	                // With the flag true again, the override runs, but no case handles type 5, so
	                // the event only reaches the superclass and the document is left untouched.
	                // linesAdded is negative when more lines were joined than split.
	                fireSourceCodeEvent(5, firstLine, firstLineNr, linesAdded);
				}
				catch (RuntimeException e)
				{
					CommonPlugin.logError(getClass(), e.getMessage(), e);
				}
			}

			// All work happens before the change, because the event's offset and length refer to
			// the document as it was then.
			public void documentChanged(DocumentEvent event)
			{
			}
			
		};
    }
    
    /**
     * Returns associated document.
     *
     * @return Document.
     */
    public IDocument getDocument()
    {
    	return mDocument;
    }

    @Override
    protected void fireSourceCodeEvent(int eventType, ISourceCodeLine lineAffected,
        int lineNumber, int linesAdded)
    {
		// While this method edits the document, the flag makes the listener skip the resulting
		// document events, since the line list already holds the change.
		if (!mProcessEvents)
			return;
		mProcessEvents = false;

		try
        {
			int offset;
			String text;
			
	        switch (eventType)
	        {
	        case 1: // line edited
	        	IRegion offsetModified = mDocument.getLineInformation(lineNumber);
	        	mDocument.replace(offsetModified.getOffset(), offsetModified.getLength(),
	        		lineAffected.getText());
	        	break;
	        case 2: // line removed
	        	IRegion offsetRemove = mDocument.getLineInformation(lineNumber);
	        	// getLineLength includes the line delimiter, so the delimiter is removed along
	        	// with the text and the following line moves up.
	        	mDocument.replace(offsetRemove.getOffset(), mDocument.getLineLength(lineNumber), ""); //$NON-NLS-1$
	        	break;

	        case 3: // line added
	        	int cnt = mDocument.getNumberOfLines();
	        	text = lineAffected.getText();
	        	// A line added past the end needs a delimiter before it. Otherwise the delimiter
	        	// follows the new text. The document's own delimiter is used, or the system
	        	// separator if the document has none yet.
	        	String delim = mDocument.getLineDelimiter(0);
	        	if (delim == null)
	        		delim = LINE_DELIMITER;
	        	if (lineNumber >= cnt)
	        	{
	        		text = delim + text;
	        		offset = mDocument.getLength();
	        	}
	        	else
	        	{
		        	offset = mDocument.getLineOffset(lineNumber);
		        	text += delim;
	        	}
	        	mDocument.replace(offset, 0, text);
	        	break;
	        case 4: // whole content replaced
	        	// Only the document is emptied here; listeners are still told through the
	        	// superclass call below.
	        	mDocument.set(""); //$NON-NLS-1$
	        	break;
	        }
	        // Listeners are notified only after the document edit succeeded, because a
	        // BadLocationException jumps past this call.
	        super.fireSourceCodeEvent(eventType, lineAffected, lineNumber, linesAdded);
        }
        catch (BadLocationException e)
        {
        	e.printStackTrace();
        }
		finally
		{
			mProcessEvents = true;
		}
    }

    /*
     * (non-Javadoc)
     * @see de.dorrevia.mtext.util.source.SourceCode#dispose()
     */
    public void dispose()
    {
    	// The listener is detached first, so later document edits no longer reach the disposed
    	// line list.
    	mDocument.removeDocumentListener(mDocumentListener);
    	super.dispose();
    }
}
