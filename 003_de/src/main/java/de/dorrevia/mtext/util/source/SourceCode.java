/*
 * Keeps an editable, ordered list of text lines, each with an optional tag, and notifies
 * registered listeners about every change. Each mutator first checks a nestable lock counter.
 * While the lock is held, the mutator does nothing and returns null, false or the unchanged line.
 * A successful change goes through fireSourceCodeEvent with the affected line, its index and the
 * change in line count. Lines are found by equality through indexOf or by tag through findIndex,
 * and read and write move the list to and from character streams one line at a time. Syntax-tree
 * notifications from elements go to a separate listener list, and setProcessEvents switches off
 * both kinds of notification.
 */
package de.dorrevia.mtext.util.source;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A {@code SourceCode} object provides source code as a list of {@code ISourceCodeLine} objects.<p/>
 *
 * Each line object can hold a tag object which identifies its occurrence within the parsed source code.<br/>
 * The tag is also used to reference the line instead of its concrete
 * {@code ISourceCodeLine} object.<p/>
 *
 * A {@code ISourceCodeLine} object is just a container for a string of plain text.
 * Further semantic information like the code syntax is not available.<p/>
 *
 * A {@code SourceCode} is identical to a list of {@code SourceCodeLine} objects.<br/>
 * Such lines can be referenced by their index or by their tag object.<p/>
 *
 */
public class SourceCode implements ISourceCode
    {
    //--------------------------------------------------------- members
    private final ArrayList<ISourceCodeLine> mLines = new ArrayList<ISourceCodeLine>();
    /**
     * Created on the first registration and reset to null when the last listener is removed, so
     * null means there is nobody to notify.
     */
    private ArrayList<ISourceCodeListener> mSourceListeners;
    /**
     * Has the same lazy lifecycle as mSourceListeners; fireSyntaxTreeEvent relies on its callers
     * having checked it for null.
     */
    private ArrayList<ISyntaxTreeListener> mSyntaxListeners;
    /**
     * When false, neither source nor syntax events are delivered, but the changes themselves still
     * take place and nothing is queued for later.
     */
    private boolean mProcessEvents = true;
    /**
     * Nesting depth of lock calls; the source counts as locked while this is above zero, so every
     * lock needs a matching unlock.
     */
    private int mLocked;

    //--------------------------------------------------------- consts
    private static final String DEFAULT_LINE_SEPARATOR = "\n";
    /**
     * Its value ends each line in write; when the property is unset, the "\n" default is used.
     */
    private static final String SYSTEM_LINE_SEPARATOR_PROPERTY = "line.separator";

    //--------------------------------------------------------- ISourceCode interface
    /*-------------------------------------------------------------------------------------------------*/
    public ISourceCodeLine add(String line, Object tag)
    /*-------------------------------------------------------------------------------------------------*/
        {
        // A locked source rejects the line and returns null, which callers such as the snippet use
        // to skip recording it.
        if (isLocked()) return null;

        final ISourceCodeLine result = new SourceCodeLine(line, tag);
        mLines.add(result);
        // The new line sits at the last index, so the event reports size - 1 and one added line;
        // e.g. appending to 4 lines reports index 4.
        fireSourceCodeEvent(3, result, mLines.size() - 1, 1);
        return result;
        }

    /*-------------------------------------------------------------------------------------------------*/
    public void clear()
    /*-------------------------------------------------------------------------------------------------*/
        {
        if (isLocked()) return;

        // The count is taken before clearing because the event reports the loss as a negative
        // number, e.g. -10 for ten lines, with no single line or index.
        final int count = mLines.size();

        mLines.clear();
        
        fireSourceCodeEvent(4, null, -1, -count);
        }

    /*-------------------------------------------------------------------------------------------------*/
    public ISourceCodeLine get(int index) throws ArrayIndexOutOfBoundsException
    /*-------------------------------------------------------------------------------------------------*/
        {
        // Delegates to the list, so an index outside 0..size-1 throws.
        return mLines.get(index);
        }

    /*-------------------------------------------------------------------------------------------------*/
    public int indexOf(ISourceCodeLine line)
    /*-------------------------------------------------------------------------------------------------*/
        {
        // Compares with equals and returns the first position, or -1 when the line is not in the
        // list.
        return mLines.indexOf(line);
        }

    /*-------------------------------------------------------------------------------------------------*/
    private boolean compareTag(final Object t1, final Object t2)
    /*-------------------------------------------------------------------------------------------------*/
        {
        // Null-safe tag equality: two null tags match, a null and a non-null tag never do, and
        // otherwise the first tag's equals decides.
        return (t1 == null) ? (t2 == null) : t1.equals(t2);
        }

    /*-------------------------------------------------------------------------------------------------*/
    public int findIndex(Object tag)
    /*-------------------------------------------------------------------------------------------------*/
        {
        final int cnt = size();

        for (int i = 0; i < cnt; i++)
            {
            // Returns the first match, so later lines with a duplicate tag are never found;
            // passing null finds the first untagged line.
            if (compareTag(get(i).getTag(), tag)) return i;
            }
        return -1;
        }

    /*-------------------------------------------------------------------------------------------------*/
    public ISourceCodeLine insert(int index, final String line, Object tag)
    /*-------------------------------------------------------------------------------------------------*/
        {
        // The lock is checked before the line is built because the inner insert returns silently
        // when locked, and this method would then return a line that was never stored.
        if (isLocked()) return null;

        final ISourceCodeLine result = new SourceCodeLine(line, tag);
        
        insert(index, result);
        
        return result;
        }

    /*-------------------------------------------------------------------------------------------------*/
    public void insert(int index, ISourceCodeLine result)
    /*-------------------------------------------------------------------------------------------------*/
        {
        if (isLocked()) return;

        // Index may range from 0 to size; lines from that index onward shift down by one, and the
        // event reports the insertion position.
        mLines.add(index, result);
        fireSourceCodeEvent(3, result, index, 1);
        }

    /*-------------------------------------------------------------------------------------------------*/
    public boolean remove(ISourceCodeLine line)
    /*-------------------------------------------------------------------------------------------------*/
        {
        if (isLocked()) return false;

        // The position is looked up first so the event can report where the line was; a line
        // absent from the list changes nothing and yields false.
        final int index = indexOf(line);

        if (index < 0) return false;
        
        final ISourceCodeLine result = mLines.remove(index);
        // Reports the old index of the removed line and a count change of -1.
        fireSourceCodeEvent(2, result, index, -1);
        return true;
        }

    /*-------------------------------------------------------------------------------------------------*/
    public boolean removeAll(final Collection<ISourceCodeLine> c)
    /*-------------------------------------------------------------------------------------------------*/
        {
        if (isLocked()) return false;

        // Removes every line equal to an element of c and returns true if at least one was
        // removed.
        return mLines.removeAll(c);
        }

    /*-------------------------------------------------------------------------------------------------*/
    public ISourceCodeLine set(int index, String line, Object tag) throws ArrayIndexOutOfBoundsException
    /*-------------------------------------------------------------------------------------------------*/
        {
        // The line is fetched before the lock check, so a bad index throws even when locked, and a
        // locked source returns the line unchanged. The cast needs the stored line to be a
        // SourceCodeLine.
        final SourceCodeLine result = (SourceCodeLine)mLines.get(index);
        
        if (isLocked()) return result;

        result.setText(line);
        result.setTag(tag);

        // The count change is 0 because the line is rewritten in place rather than added or
        // removed.
        fireSourceCodeEvent(1, result, index, 0);
        
        return result;
        }

    /*-------------------------------------------------------------------------------------------------*/
    public void set(ISourceCodeLine line, String text, Object tag)
    /*-------------------------------------------------------------------------------------------------*/
        {
        if (isLocked()) return;

        // The given line must be a SourceCodeLine; its text and tag are changed whether or not it
        // belongs to this list.
        SourceCodeLine srcLine = (SourceCodeLine)line;
        srcLine.setText(text);
        srcLine.setTag(tag);

        // The index comes from indexOf, so for a line not in this list the event carries -1.
        fireSourceCodeEvent(1, line, indexOf(line), 0);
        }

    /*-------------------------------------------------------------------------------------------------*/
    public int size()
    /*-------------------------------------------------------------------------------------------------*/
        {
        return mLines.size();
        }

    /*-------------------------------------------------------------------------------------------------*/
    public void read(Reader source) throws IOException
    /*-------------------------------------------------------------------------------------------------*/
        {
        // readLine strips "\n", "\r" or "\r\n" terminators, so each stored line holds only its
        // text.
        final BufferedReader rdr = new BufferedReader(source);
        String line;

        while ((line = rdr.readLine()) != null)
            {
            // Each line goes through add, which fires one event per line; while locked, add
            // returns null and the line is not stored.
            add(line, null);
            }
        }

    /*-------------------------------------------------------------------------------------------------*/
    public void write(Writer destination) throws IOException
    /*-------------------------------------------------------------------------------------------------*/
        {
        final int cnt = size();
        // Every line, including the last, is followed by this separator, so n lines produce n
        // separators.
        final String crlf = System.getProperty(SYSTEM_LINE_SEPARATOR_PROPERTY, DEFAULT_LINE_SEPARATOR);
        final BufferedWriter writer = new BufferedWriter(destination);
        try
            {
            for (int i = 0; i < cnt; i++)
                {
                writer.write(get(i).getText());
                writer.write(crlf);
                }
            }
        finally
            {
            // Flushing in finally pushes buffered text to destination even when a write fails;
            // destination is not closed here, so closing it stays with the caller.
            writer.flush();
            }
        }

    /**
     * Builds one event and hands that same object to each source listener in registration order;
     * returns early when processing is off or no listener is registered.
     */
    protected void fireSourceCodeEvent(int eventType, ISourceCodeLine lineAffected, int lineNumber, int linesAdded)
        {
        if (!mProcessEvents || mSourceListeners == null) return;

        final SourceCodeEvent event = new SourceCodeEvent(this, eventType, lineAffected, lineNumber, linesAdded);

        final int cnt = mSourceListeners.size();
        
        // The count is read once before the loop, so listeners must not add or remove source
        // listeners while being notified.
        for (int i = 0; i < cnt; i++)
            {
            mSourceListeners.get(i).sourceModified(event);
            }
        }

    /*-------------------------------------------------------------------------------------------------*/
    public void addSourceCodeListener(final ISourceCodeListener listener)
    /*-------------------------------------------------------------------------------------------------*/
        {
        // Null listeners are ignored; a listener added twice is stored twice and is then notified
        // twice per change.
        if (listener != null)
            {
            if (mSourceListeners == null)
                {
                mSourceListeners = new ArrayList<ISourceCodeListener>();
                }
            mSourceListeners.add(listener);
            }
        }

    /*-------------------------------------------------------------------------------------------------*/
    public void removeSourceCodeListener(final ISourceCodeListener listener)
    /*-------------------------------------------------------------------------------------------------*/
        {
        if (mSourceListeners != null)
            {
            // Removes one occurrence; setting an emptied list back to null lets the fire methods
            // return early on their null check.
            mSourceListeners.remove(listener);
            if (mSourceListeners.size() == 0)
                {
                mSourceListeners = null;
                }
            }
        }

    /*-------------------------------------------------------------------------------------------------*/
    public void addSyntaxTreeListener(ISyntaxTreeListener listener)
    /*-------------------------------------------------------------------------------------------------*/
        {
        // Same rules as for source listeners: null is ignored and duplicates are kept.
        if (listener != null)
            {
            if (mSyntaxListeners == null)
                {
                mSyntaxListeners = new ArrayList<ISyntaxTreeListener>();
                }
            mSyntaxListeners.add(listener);
            }
        }

    /*-------------------------------------------------------------------------------------------------*/
    public void removeSyntaxTreeListener(ISyntaxTreeListener listener)
    /*-------------------------------------------------------------------------------------------------*/
        {
        if (mSyntaxListeners != null)
            {
            // Setting the emptied list to null keeps the null checks in the syntaxElement methods
            // effective.
            mSyntaxListeners.remove(listener);
            if (mSyntaxListeners.size() == 0)
                {
                mSyntaxListeners = null;
                }
            }
        }

    /*-------------------------------------------------------------------------------------------------*/
    public void ensureLineOrder(ISourceCodeLine first, ISourceCodeLine second)
    /*-------------------------------------------------------------------------------------------------*/
        {
        if (isLocked()) return;

        final int firstIndex = indexOf(first);
        final int secondIndex = indexOf(second);

        // Nothing moves when the order already holds, when both are the same line, or when first
        // or second is not in this source.
        if (secondIndex >= 0 && firstIndex > secondIndex)
            {
            // Since first lies after second, removing it leaves secondIndex unchanged, so
            // inserting there puts first directly before second; e.g. first at 5 and second at 2
            // end up at 2 and 3. One remove and one insert event fire.
            remove(first);
            insert(secondIndex, first);
            }
        }

    /*-------------------------------------------------------------------------------------------------*/
    public boolean isLineOrder(ISourceCodeLine first, ISourceCodeLine second)
    /*-------------------------------------------------------------------------------------------------*/
        {
        final int firstIndex = indexOf(first);
        final int secondIndex = indexOf(second);

        // indexOf gives -1 for a missing line, so a missing first counts as before any present
        // second, and two missing lines give false.
        return (firstIndex < secondIndex);
        }

    /*-------------------------------------------------------------------------------------------------*/
    public void dispose()
    /*-------------------------------------------------------------------------------------------------*/
        {
        if (mSourceListeners != null)
            {
            final SourceCodeEvent event = new SourceCodeEvent(this, 6,
            		null, -1, 0);
            
            // Listeners are told in reverse registration order and then dropped. This runs
            // whatever setProcessEvents or the lock say, and syntax listeners stay registered.
            for (int i = mSourceListeners.size() - 1; i >= 0; i--)
                {
                mSourceListeners.get(i).sourceDisposed(event);
                }
            mSourceListeners = null;
            }
        // No clear event follows, because the source listeners were already dropped above.
        mLines.clear();
        }

    /*-------------------------------------------------------------------------------------------------*/
    public void syntaxElementAdded(ISyntaxElement parent, ISyntaxElement child)
    /*-------------------------------------------------------------------------------------------------*/
        {
        // Checking the list here lets fireSyntaxTreeEvent iterate it without a null check; moves
        // and removals below follow the same pattern.
        if (!mProcessEvents || mSyntaxListeners == null) return;

        final SyntaxTreeEvent event = new SyntaxTreeEvent(this, 0, parent,
            child);

        fireSyntaxTreeEvent(event);
        }

    /*-------------------------------------------------------------------------------------------------*/
    public void syntaxElementMoved(ISyntaxElement parent, ISyntaxElement element)
    /*-------------------------------------------------------------------------------------------------*/
        {
        if (!mProcessEvents || mSyntaxListeners == null) return;

        final SyntaxTreeEvent event = new SyntaxTreeEvent(this, 2, parent,
            element);

        fireSyntaxTreeEvent(event);
        }

    private void fireSyntaxTreeEvent(final SyntaxTreeEvent event)
        {
        // The for-each iterator throws ConcurrentModificationException if a listener changes the
        // syntax listener list during notification, so listeners must leave it unchanged.
        for (ISyntaxTreeListener listener : mSyntaxListeners)
            {
            listener.structureChanged(event);
            }
        }

    /*-------------------------------------------------------------------------------------------------*/
    public void syntaxElementRemoved(ISyntaxElement owner, ISyntaxElement removedElement)
    /*-------------------------------------------------------------------------------------------------*/
        {
        if (!mProcessEvents || mSyntaxListeners == null) return;

        final SyntaxTreeEvent event = new SyntaxTreeEvent(this, 1, owner,
            removedElement);

        fireSyntaxTreeEvent(event);
        }
    //--------------------------------------------------------- properties
    
    /*-------------------------------------------------------------------------------------------------*/
    public boolean isProcessEvents()
    /*-------------------------------------------------------------------------------------------------*/
        {
        return mProcessEvents;
        }

    /*-------------------------------------------------------------------------------------------------*/
    public void setProcessEvents(boolean processEvents)
    /*-------------------------------------------------------------------------------------------------*/
        {
        this.mProcessEvents = processEvents;
        }

    /*-------------------------------------------------------------------------------------------------*/
    public int[] getLineNumbers(final ISourceSnippet snippet)
    	/*-------------------------------------------------------------------------------------------------*/
    	{
        // Yields one entry per snippet line, in snippet order; a line that is not in this source
        // yields -1.
        final int[] result = new int[snippet.size()];
        for (int i = 0; i < snippet.size(); i++)
        	{
        	final ISourceCodeLine line = snippet.get(i);
        	result[i] = indexOf(line);
        	}
		
		return result;
    	}

    @Override
    public int[] getLineNumbers(ISyntaxElement element) {
        // Maps the element's lines to indexes through the private array helper below, the same way
        // the selection lines are mapped.
        final ISourceCodeLine[] lines = element.getLines();
        return getLineNumbers(lines);
    }

    @Override
    public int[] getSelectionLineNumbers(ISyntaxElement element) {
        final ISourceCodeLine[] lines = element.getSelectionLines();
        return getLineNumbers(lines);
    }

    private int[] getLineNumbers(ISourceCodeLine[] lines) {
        int[] result = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Each lookup is a linear indexOf scan, so the call takes time proportional to the
            // number of lines times the source size.
            result[i] = indexOf(lines[i]);
        }
        return result;
    }

    //--------------------------------------------------------- properties
    /*-------------------------------------------------------------------------------------------------*/
	@Override
	public boolean isLocked()
    /*-------------------------------------------------------------------------------------------------*/
		{
		return (mLocked > 0);
		}
	
    //--------------------------------------------------------- properties
    /*-------------------------------------------------------------------------------------------------*/
	@Override
	public void lock()
    /*-------------------------------------------------------------------------------------------------*/
		{
		// Calls nest: two lock calls need two unlock calls before mutators work again.
		mLocked++;
		}
	
    //--------------------------------------------------------- properties
    /*-------------------------------------------------------------------------------------------------*/
	@Override
	public void unlock()
    /*-------------------------------------------------------------------------------------------------*/
		{
		mLocked--;
		}
	
    //--------------------------------------------------------- properties
    /*-------------------------------------------------------------------------------------------------*/
	@Override
	public ISourceCodeLine[] getLines()
    /*-------------------------------------------------------------------------------------------------*/
		{
		// Returns a new array, so later changes to the source do not show in it and changes to the
		// array do not reach the source.
		return mLines.toArray(new ISourceCodeLine[mLines.size()]);
		}
	}
