package de.dorrevia.mtext.util.source;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds a list of {@link de.dorrevia.mtext.util.source.SourceCodeLine} together with
 * additional information like the tag of each line.
 */
public class SourceCode implements ISourceCode {
  /**
   * The array holding the members.
   */
  private final ArrayList<ISourceCodeLine> mLines
    = new ArrayList<ISourceCodeLine>();

  /**
   * Listeners to changes in the source code.
   */
  private ArrayList<ISourceCodeListener> mSourceListeners;

  /**
   * Listeners to changes in the syntax tree.
   */
  private ArrayList<ISyntaxTreeListener> mSyntaxListeners;

  /**
   * Flag indicating source code and syntax tree events should be
   * processed.
   */
  private boolean mProcessEvents = true;

  /**
   * Counts the current lock holders.
   */
  private int mLocked;

  /**
   * The line separator to use for writing source code.
   */
  private static final String DEFAULT_LINE_SEPARATOR = "\n";
  /**
   * System property read by write(); when it is not set, DEFAULT_LINE_SEPARATOR is used instead.
   */
  private static final String SYSTEM_LINE_SEPARATOR_PROPERTY = "line.separator";

  /**
   * Add a new line at the end of the source code.
   *
   * @param line the text of the line.
   * @param tag the tag of the line.
   * @return the new line or null if the source code is locked.
   */
  @Override
  public ISourceCodeLine add(String line, Object tag)
  {
    // While locked, nothing is added and no event fires, so callers must handle the null result.
    if (isLocked()) return null;
    final ISourceCodeLine result = new SourceCodeLine(line, tag);
    mLines.add(result);
    // The new line is last, so its index is size()-1; e.g. adding to 4 lines reports index 4.
    fireSourceCodeEvent(SourceCodeEvent.LINE_ADDED, result, mLines.size()-1, 1);

    return result;
  }

  /**
   * Clear the source code.
   */
  @Override
  public void clear()
  {
    if (isLocked()) return;
    // Captured before clearing so the event can report the removal as a negative count; e.g. 7
    // lines give -7.
    final int count = mLines.size();
    mLines.clear();
    // No single line applies, so the line is null and the index -1; SourceCodeEvent.getLineNumber
    // then stays -1.
    fireSourceCodeEvent(SourceCodeEvent.SOURCE_CLEARED, null, -1, -count);
  }

  /**
   * Returns the source code line at index i.
   *
   * @param   i The line number/index. Lines start at index 0.
   * @return  the SourceLine at position i.
   * @exception  IndexOutOfBoundsException If no line is at that position.
   */
  @Override
  public ISourceCodeLine get(int i) throws ArrayIndexOutOfBoundsException
  {
    // Reads are not affected by the lock.
    return mLines.get(i);
  }

  /**
   * Returns the index of a specific line
   *
   * @param line The {@link de.dorrevia.mtext.util.source.ISourceCodeLine} to find the index for.
   * @return the line number.
   */
  @Override
  public int indexOf(ISourceCodeLine line)
  {
    return mLines.indexOf(line);
  }

  /**
   * Null-safe equality: two null tags match, and a null tag never matches a non-null one.
   */
  private boolean compareTag(Object t1, Object t2)
  {
    return (t1 == null ? t2 == null : t1.equals(t2));
  }

  /**
   * Returns the index for the first line with a specific tag.
   *
   *@return the line number or -1 if not found.
   */
  @Override
  public int findIndex(Object tag)
  {
    // Linear scan from the top; only the first line with an equal tag is reported.
    final int cnt = size();
    for (int i=0; i<cnt; i++)
    {
      if (compareTag(get(i).getTag(), tag)) return i;
    }
    return -1;
  }

  /**
   * Inserts a new line with tag at position index.
   *
   * @param   index the location at which to add the code line.
   * @param   line the text of the line to be inserted.
   * @param   tag the tag of the line.
   * @return  the new line or null if the source code is locked.
   * @exception  IndexOutOfBoundsException if index is out of range.
   */
  @Override
  public ISourceCodeLine insert(int index, String line, Object tag)
  {
    if (isLocked()) return null;
    final ISourceCodeLine result = new SourceCodeLine(line, tag);
    insert(index, result);
    return result;
  }

  /**
   * Inserts an existing line at position index.
   *
   * @param   index the location at which to add the code line.
   * @param   result a SourceLine to be inserted.
   * @exception  IndexOutOfBoundsException if index is out of range.
   */
  @Override
  public void insert(int index, ISourceCodeLine result)
  {
    if (isLocked()) return;
    // Throws IndexOutOfBoundsException for index < 0 or > size(); index == size() appends.
    mLines.add(index, result);
    fireSourceCodeEvent(SourceCodeEvent.LINE_ADDED, result, index, 1);
  }

  /**
   * Removes a line from this source code.
   *
   * @param line the line to remove.
   * @return  true if found and removed.
   */
  @Override
  public boolean remove(ISourceCodeLine line)
  {
    if (isLocked()) return false;
    // Lines are matched with equals, and only the first occurrence is removed.
    final int index = indexOf(line);
    if (index < 0) return false;
    final ISourceCodeLine result = mLines.remove(index);
    fireSourceCodeEvent(SourceCodeEvent.LINE_REMOVED, result, index, -1);
    return true;
  }

  /**
   * Removes all lines from this source code which are
   * contained in the specified collection.
   */
  @Override
  public boolean removeAll(Collection<ISourceCodeLine> c)
  {
    if (isLocked()) return false;
    return mLines.removeAll(c);
  }

  /**
   * Overwrites the line at the given index and applies the new tag.
   *
   * @param index the index.
   * @param line the new line.
   * @param tag the new tag.
   * @return the line changed.
   */
  @Override
  public ISourceCodeLine set(int index, String line, Object tag) throws ArrayIndexOutOfBoundsException
  {
    // Fetched before the lock check, so an out-of-range index throws even while locked; the stored
    // line must be a SourceCodeLine or the cast throws.
    final SourceCodeLine result = (SourceCodeLine) mLines.get(index);

    // While locked, the line comes back unchanged and no event fires.
    if (isLocked()) return result;

    result.setText(line);
    result.setTag(tag);
    fireSourceCodeEvent(SourceCodeEvent.LINE_EDITED, result, index, 0);
    return result;
  }

  /**
   * Modifies a source code line. Unlike {@link #remove(ISourceCodeLine)} the
   * indexes of the following lines remain unchanged.
   */
  @Override
  public void set(ISourceCodeLine line, String text, Object tag)
  {
    if (isLocked()) return;

    // Throws ClassCastException for any other ISourceCodeLine implementation.
    final SourceCodeLine srcLine = (SourceCodeLine)line;
    srcLine.setText(text);
    srcLine.setTag(tag);
    fireSourceCodeEvent(SourceCodeEvent.LINE_EDITED, line, indexOf(line), 0);
  }

  /**
   * Returns the number of lines in this source code.
   *
   * @return The size of the source code.
   */
  @Override
  public int size()
  {
    return mLines.size();
  }


  /**
   * For the given Reader read in all lines and add each as an untagged line.
   */
  public void read(Reader source) throws IOException
  {
    String line;

    // readLine strips "\n", "\r" and "\r\n", so stored lines carry no terminator. The reader is
    // not closed here. While locked, input is consumed but add drops every line.
    BufferedReader rdr = new BufferedReader(source);
    while ((line = rdr.readLine()) != null)
    {
      add(line, null);
    }
  }

  /**
   * Writes all source code lines, each finished with the system line separator.
   */
  @Override
  public void write(Writer destination) throws IOException
  {
    final int cnt = size();
    // Every line, the last one included, gets the separator; e.g. lines "a" and "b" become
    // "a\nb\n" with "\n".
    final String crlf = System.getProperty(SYSTEM_LINE_SEPARATOR_PROPERTY, DEFAULT_LINE_SEPARATOR);
    // Only flushed, never closed, so the caller keeps ownership of destination.
    final BufferedWriter writer = new BufferedWriter(destination);
    try
    {
      for (int i=0; i<cnt; i++)
      {
        writer.write(get(i).getText());
        writer.write(crlf);
      }
    } finally { writer.flush(); }
  }

  /**
   *
   * @param eventType    The type of the event.
   * @param lineAffected The line removed/added/changed. Can be null.
   * @param lineNumber The position of the line removed/added/changed or -1 if not known.
   * @param linesAdded the number of lines added; negative for removals, 0 for edits.
   */
  protected void fireSourceCodeEvent(int eventType, ISourceCodeLine lineAffected,
                                    int lineNumber, int linesAdded)
  {
    // Suppressed entirely while mProcessEvents is false; a null list means no listener is
    // registered.
    if (mProcessEvents && mSourceListeners != null)
    {
      final SourceCodeEvent event = new SourceCodeEvent(this, eventType, lineAffected,
                                                        lineNumber, linesAdded);
      // Listeners are called in registration order.
      final int cnt = mSourceListeners.size();
      for (int i=0; i<cnt; i++)
      {
        mSourceListeners.get(i).sourceModified(event);
      }
    }
  }

  /**
   * Add a listener notified about changes in the source code.
   *
   * @param listener the listener; ignored if null.
   */
  @Override
  public void addSourceCodeListener(ISourceCodeListener listener)
  {
    if (listener != null)
    {
      // Created lazily, so a source without listeners holds no list.
      if (mSourceListeners == null) mSourceListeners = new ArrayList<ISourceCodeListener>();
      mSourceListeners.add(listener);
    }
  }

  /**
   * Remove a previously added listener from the source code.
   *
   * @param listener the listener to remove.
   */
  @Override
  public void removeSourceCodeListener(ISourceCodeListener listener)
  {
    if (mSourceListeners != null)
    {
      mSourceListeners.remove(listener);
      // Reset to null so the checks before firing treat an empty list as absent.
      if (mSourceListeners.size() == 0) mSourceListeners = null;
    }
  }

  /**
   * Add a listener notified about changes in the syntax tree.
   *
   * @param listener the listener; ignored if null.
   */
  @Override
  public void addSyntaxTreeListener(ISyntaxTreeListener listener)
  {
    if (listener != null)
    {
      // Created lazily; null means no syntax tree listener is registered.
      if (mSyntaxListeners == null) mSyntaxListeners = new ArrayList<ISyntaxTreeListener>();
      mSyntaxListeners.add(listener);
    }
  }

  /**
   * Remove a previously added listener from the syntax tree.
   *
   * @param listener the listener to remove.
   */
  @Override
  public void removeSyntaxTreeListener(ISyntaxTreeListener listener)
  {
    if (mSyntaxListeners != null)
    {
      mSyntaxListeners.remove(listener);
      // Reset to null so the syntaxElement methods skip building events.
      if (mSyntaxListeners.size() == 0) mSyntaxListeners = null;
    }
  }

  /**
   * Ensures the order of the given lines. If first comes after second then first
   * is removed from it's original position and re-inserted directly before second.
   *
   */
  @Override
  public void ensureLineOrder(ISourceCodeLine first, ISourceCodeLine second)
  {
    if (isLocked()) return;

    // indexOf gives -1 for a line that is not in this source.
    int firstIndex = indexOf(first);
    int secondIndex = indexOf(second);

    // Removing first, which lies after second, leaves secondIndex valid, so inserting there puts
    // first directly before second. E.g. second at 2 and first at 5: first is reinserted at 2 and
    // second moves to 3. Nothing moves when second is not in this source.
    if (secondIndex >= 0 && firstIndex > secondIndex)
    {
      // ensure first line comes before second line
      remove(first);
      insert(secondIndex, first);
    }
  }

  /**
   * Determines the order of the given lines. If first comes before second then
   * this method returns true.
   *
   */
  @Override
  public boolean isLineOrder(ISourceCodeLine first, ISourceCodeLine second)
  {
    int firstIndex = indexOf(first);
    int secondIndex = indexOf(second);

    // A line missing from the source has index -1 and therefore counts as coming first.
    return firstIndex < secondIndex;
  }

  /**
   * Cleans up the source code and fires {@link SourceCodeEvent#SOURCE_DISPOSED}
   * to allow external listeners to also clean up any resources. This object
   * cannot be used after this method returns.
   */
  public void dispose()
  {
    // Listeners are told last-added first, regardless of mProcessEvents; the source listener list
    // is dropped afterwards.
    if (mSourceListeners != null)
    {
      SourceCodeEvent event = new SourceCodeEvent(this, SourceCodeEvent.SOURCE_DISPOSED, null, -1, 0);
      for (int i=mSourceListeners.size()-1; i>=0; i--)
      {
        mSourceListeners.get(i).sourceDisposed(event);
      }
      mSourceListeners = null;
    }
    mLines.clear();
  }

   @Override
   public void syntaxElementAdded(ISyntaxElement parent, ISyntaxElement child)
   {
    if (mProcessEvents && mSyntaxListeners != null)
    {
      // Event type 0 marks an added element here; syntaxElementRemoved uses 1 and
      // syntaxElementMoved uses 2.
      SyntaxTreeEvent event = new SyntaxTreeEvent(this, 0, parent, child);
      fireSyntaxTreeEvent(event);
    }
   }

   @Override
   public void syntaxElementMoved(ISyntaxElement parent, ISyntaxElement child)
   {
    if (mProcessEvents && mSyntaxListeners != null)
    {
      SyntaxTreeEvent event = new SyntaxTreeEvent(this, 2, parent, child);
      fireSyntaxTreeEvent(event);
    }
   }

  private void fireSyntaxTreeEvent(SyntaxTreeEvent event)
  {
    // Only reached after the callers checked mSyntaxListeners for null.
    for (final ISyntaxTreeListener l : mSyntaxListeners)
    {
      l.structureChanged(event);
    }
  }

  @Override
  public void syntaxElementRemoved(ISyntaxElement parent, ISyntaxElement child)
  {
    if (mProcessEvents && mSyntaxListeners != null)
    {
      SyntaxTreeEvent event = new SyntaxTreeEvent(this, 1, parent, child);
      fireSyntaxTreeEvent(event);
    }
  }

  public boolean isProcessEvents()
    {
      return mProcessEvents;
    }

  public void setProcessEvents(boolean processEvents)
    {
      mProcessEvents = processEvents;
    }

  @Override
  public int[] getLineNumbers(final ISourceSnippet snippet) {
    // One entry per snippet line, in snippet order; lines that are not in this source yield -1.
    final int[] result = new int[snippet.size()];
    for (int i=0; i<snippet.size(); i++) {
      final ISourceCodeLine line = snippet.get(i);
      result[i] = indexOf(line);
    }
    return result;
  }

  @Override
  public int[] getLineNumbers(final ISyntaxElement element) {
    final ISourceCodeLine[] lines = element.getLines();
    return getLineNumbers(lines);
  }

  @Override
  public int[] getSelectionLineNumbers(final ISyntaxElement element) {
    final ISourceCodeLine[] lines = element.getSelectionLines();
    return getLineNumbers(lines);
  }

  private int[] getLineNumbers(final ISourceCodeLine[] lines) {
    final int[] result = new int[lines.length];
    for (int i=0; i<lines.length; i++) {
      result[i] = indexOf(lines[i]);
    }
    return result;
  }

  @Override
  public boolean isLocked() {
    // Lock counter: each lock() needs a matching unlock() before edits are accepted again.
    return mLocked > 0;
  }

  @Override
  public void lock() {
    mLocked++;
  }

  @Override
  public void unlock() {
    mLocked--;
  }

  @Override
  public ISourceCodeLine[] getLines() {
    // Returns a new array, so changing it leaves the source untouched, but the line objects are
    // shared.
    return mLines.toArray(new ISourceCodeLine[mLines.size()]);
  }
}
