package de.dorrevia.mtext.util.source;

import java.util.ArrayList;

/**
 * Simple implementation keeping the source code lines grouped and
 * maintaining sorting order according to the source code.
 */
public class SourceSnippet implements ISourceSnippet {
  /**
   * The lines in sorted order, i.e. in order of the source code.
   */
  private final ArrayList<ISourceCodeLine> mLines = new ArrayList<ISourceCodeLine>();

  /**
   * The source code containing the lines of this snippet.
   */
  private ISourceCode mSource;

  /**
   * @param source the source code.
   */
  public SourceSnippet(ISourceCode source) {
    // The snippet starts empty; lines join it only through the add and set methods.
    setSource(source);
  }

  /**
   * Adds a new line to this snippet and the underlying source. The new
   * line is marked with the given tag.
   *
   * @param text the source code line.
   * @param tag the tag of the line.
   */
  @Override
  public void add(String text, Object tag) {
    // Without a source, no line is created.
    if (mSource == null) return;

    ISourceCodeLine line = mSource.add(text, tag);
    if (line != null) add(line);
  }

  /**
   * Adds only the line to this snippet but not the source. This variation of
   * {@link #add(String, Object)} allows to first create all lines (in order)
   * and then add them to the snippet (in correct order). <p><b>Caution:</b>
   * The correct order must be ensured before you call this method, e.g. using
   * {@link ISourceCode#ensureLineOrder(de.dorrevia.mtext.util.source.ISourceCodeLine, de.dorrevia.mtext.util.source.ISourceCodeLine)}.
   *
   * @param line the one and only line to be added to this snippet.
   */
  @Override
  public void add(ISourceCodeLine line)
  {
    // Appended at the end without an order check, so the caller must add lines in source order.
    mLines.add(line);
  }

  /**
   * Takes the lines of the given snippet and adds all of them
   * to this snippet while not modifying the given snippet.
   *
   */
  @Override
  public void add(ISourceSnippet sourceSnippet)
  {
    if (sourceSnippet != null)
    {
      final int cnt = sourceSnippet.size();
      for (int i=0; i<cnt; i++)
      {
        // Lines are shared with sourceSnippet, not copied, and the source is not touched.
        add(sourceSnippet.get(i));
      }
    }
  }

  /**
   * Clears this snippet and removes all lines from
   * the source also.
   */
  @Override
  public void clear()
  {
    // Source lines are removed before this snippet forgets them.
    if (mSource != null) mSource.removeAll(mLines);
    mLines.clear();
  }

  /**
   * Returns the source code line at index i.
   *
   * @param   i The line number/index. Lines start at index 0.
   * @return  the SourceLine at position i of this snippet.
   * @exception  IndexOutOfBoundsException If no line is at that position.
   */
  @Override
  public ISourceCodeLine get(int i) throws ArrayIndexOutOfBoundsException
  {
    return mLines.get(i);
  }

  /**
   * Returns the source code which contains the lines of this snippet.
   *
   * @return the source code instance.
   */
  @Override
  public ISourceCode getSource()
  {
    return mSource;
  }

  /**
   * Null-safe equality: null matches only null.
   */
  static boolean compareTag(Object tagA, Object tagB)
  {
    if (tagA == null)
    {
      return tagB == null;
    }
    else
    {
      return tagA.equals(tagB);
    }
  }

  /**
   * Returns the line with a certain tag in this snippet.
   *
   * @param tag the tag of the line to find.
   * @return the first line found; null if not found.
   */
  @Override
  public ISourceCodeLine get(Object tag)
  {
    // Only the first line with an equal tag is returned; a null tag matches lines without a tag.
    final int count = mLines.size();
    for (int i=0; i<count; i++)
    {
      final ISourceCodeLine line = mLines.get(i);
      if (compareTag(line.getTag(), tag)) {
        return line;
      }
    }
    return null;
  }

  /**
   * Inserts or replaces a line with the given tag to/in the
   * source code and this snippet.
   *
   * @param syntaxElement the current element; needed if the line is a new line and it has to be inserted
   * @param newValue the new text.
   * @param tag the tag of the line.
   * @param insertAt the insertion strategy which is used if the line with the given tag is not available.
   * @param insertTag the information how to insert which is used if the line with the given tag is not available;
   * either a tag specifying the position before/after, or a {@link ISourceCodeLine}
   * specifying the exact line position.
   */
  @Override
  public void set(ISyntaxElement syntaxElement, String newValue,
                  Object tag, InsertionPoint insertAt, Object insertTag)
  {
    if (mSource == null) return;

    // Tags identify lines within this snippet, so an existing line is edited in place and keeps
    // its position.
    ISourceCodeLine line = get(tag);
    if (line != null)
    {
      // existing line: update text and tag
      mSource.set(line, newValue, tag);
      return;
    }

    // line not yet in snippet: insert it according to insertAt
    switch (insertAt)
    {
      // Source top and bottom ignore the syntax tree, and the snippet gets the line at the
      // matching end. A null line means the source is locked.
      case SOURCE_TOP:
        line = mSource.insert(0, newValue, tag);
        if (line != null) mLines.add(0, line);
        break;
      case SOURCE_BOTTOM:
        line = mSource.add(newValue, tag);
        if (line != null) mLines.add(line);
        break;
      case SNIPPET_TOP:
        insertSnippetTop(syntaxElement, newValue, tag);
        break;
      case SNIPPET_BOTTOM:
        insertSnippetBottom(syntaxElement, newValue, tag);
        break;
      // The anchor tag is looked up only among this snippet's lines; if it is absent, the line
      // goes to the snippet bottom.
      case BEFORE_TAG:
        final ISourceCodeLine insertBefore = find(insertTag);
        insertBeforeLine(syntaxElement, newValue, tag, insertBefore);
        break;
      case AFTER_TAG:
        final ISourceCodeLine insertAfter = find(insertTag);
        insertAfterLine(syntaxElement, newValue, tag, insertAfter);
        break;
      // insertTag must be an ISourceCodeLine here, otherwise the cast throws ClassCastException.
      case BEFORE_SOURCE_LINE:
        insertBeforeLine(syntaxElement, newValue, tag, (ISourceCodeLine) insertTag);
        break;
      case AFTER_SOURCE_LINE:
        insertAfterLine(syntaxElement, newValue, tag, (ISourceCodeLine) insertTag);
        break;
      // Unlike BEFORE_TAG, the anchor tag is searched in the whole source. When it is absent, the
      // line goes to the snippet top, or to the bottom for AFTER_SOURCE_TAG.
      case BEFORE_SOURCE_TAG:
        insertBeforeTag(syntaxElement, newValue, tag, insertTag);
        break;
      case AFTER_SOURCE_TAG:
        insertAfterTag(syntaxElement, newValue, tag, insertTag);
        break;
      default:
        // Reached only for constants not listed above; a null insertAt already throws
        // NullPointerException at the switch.
        throw new IllegalArgumentException();
    }
  }

  /**
   * Walks up from the element while the parents share the given snippet
   * and returns the topmost such element.
   */
  private ISyntaxElement findCommonParent(ISyntaxElement syntaxElement, ISourceSnippet snippet) {
    // Snippets are compared by identity. E.g. if an element and its parent share the snippet but
    // the grandparent does not, the parent is returned.
    ISyntaxElement result = syntaxElement;
    ISyntaxElement parent = syntaxElement.getParent();
    while (parent != null && parent.getSnippet() == snippet) {
      result = parent;
      parent = result.getParent();
    }
    return result;
  }

  /**
   * Finds the nearest non-empty snippet among the children of the element,
   * the given snippet itself or the snippets of its parents.
   */
  private ISourceSnippet findNonEmptySnippet(ISyntaxElement syntaxElement,
                                             ISourceSnippet snippet,
                                             boolean findFirst)
  {
    // Search order: descendants of the common ancestor first, then the snippet itself, then the
    // snippets further up the tree.
    syntaxElement = findCommonParent(syntaxElement, snippet);

    ISourceSnippet result;

    result = findNonEmptyChild(syntaxElement, findFirst);
    if (result != null) return result;

    // Only a null snippet ends the search before the parents are tried.
    if (snippet == null) {
      return null;
    }
    if (snippet.size() > 0)
    {
      return snippet;
    }

    final ISyntaxElement parent = syntaxElement.getParent();
    if (parent != null)
    {
      result = findNonEmptySnippet(parent, parent.getSnippet(), findFirst);
      if (result != null) return result;
    }

    return null;
  }

  /**
   * Depth-first: a child's descendants are searched before the child's own snippet. Snippets equal
   * to the root's snippet are skipped, since that is the snippet being positioned. findFirst walks
   * the children from first to last, otherwise from last to first.
   */
  private ISourceSnippet findNonEmptyChild(ISyntaxElement syntaxElement,
                                           ISyntaxElement rootElement, boolean findFirst) {
    int i;
    final int cnt;
    final int inc;

    if (findFirst)
    {
      i = 0;
      cnt = syntaxElement.getChildCount();
      if (cnt == 0) return null;
      inc = 1;
    }
    else
    {
      i = syntaxElement.getChildCount()-1;
      // -1 is the exclusive end of the backward walk.
      cnt = -1;
      if (i < 0) return null;
      inc = -1;
    }

    while (i != cnt)
    {
      final ISyntaxElement child = syntaxElement.getChild(i);
      ISourceSnippet result = findNonEmptyChild(child, rootElement, findFirst);
      if (result != null) return result;

      final ISourceSnippet childSnippet = child.getSnippet();
      if (childSnippet != null && childSnippet != rootElement.getSnippet()
          && childSnippet.size() > 0)
      {
        return childSnippet;
      }
      i += inc;
    }
    return null;
  }

  private ISourceSnippet findNonEmptyChild(ISyntaxElement syntaxElement, boolean findFirst) {
    return findNonEmptyChild(syntaxElement, syntaxElement, findFirst);
  }

  private ISourceCodeLine findSnippetBottom(ISyntaxElement syntaxElement,
                                            ISourceSnippet snippet)
  {
    // Searched backwards, so the anchor is the last line of the last non-empty snippet.
    snippet = findNonEmptySnippet(syntaxElement, snippet, false);
    if (snippet != null) return snippet.get(snippet.size()-1);
    return null;
  }

  private void insertSnippetBottom(ISyntaxElement syntaxElement,
                                   String newValue, Object tag)
  {
    // find last line in this snippet or in the nearest non-empty related snippet
    final ISourceCodeLine insertAfter = findSnippetBottom(syntaxElement, this);

    ISourceCodeLine line;

    // Child snippets are searched before this one, so a new bottom line can land after the lines
    // of descendant snippets.
    if (insertAfter != null)
    {
      int index = mSource.indexOf(insertAfter);
      line = mSource.insert(index+1, newValue, tag);
    }
    else
    {
      // No related snippet has lines yet, so the line goes to the end of the source.
      line = mSource.add(newValue, tag);
    }

    // A null line means the source is locked; the snippet is then left unchanged.
    if (line != null) mLines.add(line);
  }

  private void insertSnippetTop(ISyntaxElement syntaxElement, String newValue,
                                Object tag)
  {
    ISourceCodeLine insertBefore = null;
    boolean insertAfter = false;

    // An empty snippet has no line of its own to anchor on, so a neighbouring snippet provides
    // one.
    if (size() == 0)
    {
      // find the first line of any snippet of this element (sub)tree,
      // otherwise insert after the last line of a preceding snippet
      syntaxElement = findCommonParent(syntaxElement, this);
      ISourceSnippet child = findNonEmptyChild(syntaxElement, true);
      if (child != null)
      {
        insertBefore = child.get(0);
      }
      else
      {
        // The children are known to be empty here, so the anchor comes from a snippet further up
        // the tree.
        final ISourceSnippet parent = findNonEmptySnippet(syntaxElement, this, false);
        if (parent != null)
        {
          insertBefore = parent.get(parent.size()-1);
          insertAfter = true;
        }
      }
    }
    else
    {
      // find first line in this snippet
      insertBefore = get(0);
    }

    ISourceCodeLine line;

    if (insertBefore != null)
    {
      int index = mSource.indexOf(insertBefore);
      // Anchoring on a preceding snippet means inserting after it; e.g. if its last line is at
      // source index 5, the new line goes to 6.
      if (insertAfter) index++;
      line = mSource.insert(index, newValue, tag);
    }
    else
    {
      // No anchor exists anywhere, so the line is appended at the end of the source.
      line = mSource.add(newValue, tag);
    }

    // The new line is always first in this snippet.
    if (line != null) mLines.add(0, line);
  }

  private void insertAfterTag(ISyntaxElement syntaxElement, String newValue,
                              Object tag, Object insertTag)
  {
    // Searches the whole source, so the first line with that tag may belong to another snippet.
    int index = mSource.findIndex(insertTag);
    if (index < 0) {
      insertSnippetBottom(syntaxElement, newValue, tag);
    } else {
      ISourceCodeLine line = mSource.insert(index+1, newValue, tag);
      if (line != null) {
        // The snippet position is found separately; when the tag is not in this snippet, the line
        // is appended at the snippet end.
        index = findIndex(insertTag);
        if (index > -1) {
          mLines.add(index+1, line);
        } else {
          mLines.add(line);
        }
      }
    }
  }

  private void insertBeforeTag(ISyntaxElement syntaxElement, String newValue,
                              Object tag, Object insertTag)
  {
    int index = mSource.findIndex(insertTag);
    if (index < 0) {
      insertSnippetTop(syntaxElement, newValue, tag);
    }
    else
    {
      ISourceCodeLine line = mSource.insert(index, newValue, tag);
      if (line != null)
      {
        index = findIndex(insertTag);
        if (index > -1) {
          mLines.add(index, line);
        } else {
          mLines.add(line);
        }
      }
    }
  }

  private void insertBeforeLine(ISyntaxElement syntaxElement, String newValue,
                                Object tag, ISourceCodeLine insertBefore)
  {
    if (insertBefore == null) {
      insertSnippetBottom(syntaxElement, newValue, tag);
    } else {
      // insertBefore must be a line of the source; an index of -1 makes insert throw
      // IndexOutOfBoundsException.
      int index = mSource.indexOf(insertBefore);
      ISourceCodeLine line = mSource.insert(index, newValue, tag);
      if (line != null) {
        // If the anchor line is not part of this snippet, the new line goes to the snippet end.
        index = mLines.indexOf(insertBefore);
        if (index > -1) {
          mLines.add(index, line);
        } else {
          mLines.add(line);
        }
      }
    }
  }

  private void insertAfterLine(ISyntaxElement syntaxElement, String newValue,
                               Object tag, ISourceCodeLine insertAfter)
  {
    if (insertAfter == null) {
      insertSnippetBottom(syntaxElement, newValue, tag);
    } else {
      // Source position right after the anchor; e.g. an anchor at 3 inserts at 4.
      int index = mSource.indexOf(insertAfter);
      ISourceCodeLine line = mSource.insert(index+1, newValue, tag);
      if (line != null) {
        index = mLines.indexOf(insertAfter);
        if (index > -1) {
          mLines.add(index+1, line);
        } else {
          mLines.add(line);
        }
      }
    }
  }

  /**
   * Returns the number of lines in this snippet.
   *
   * @return The size of this source code snippet.
   */
  @Override
  public int size()
  {
    return mLines.size();
  }

  /**
   * Returns the line with a certain tag in this snippet.
   *
   * @param tag the tag of the line to find.
   * @return <code>null</code> if not found.
   */
  @Override
  public ISourceCodeLine find(Object tag)
  {
    final int count = mLines.size();
    for (int i=0; i<count; i++)
    {
      final ISourceCodeLine line = mLines.get(i);
      if (compareTag(line.getTag(), tag)) {
        return line;
      }
    }
    return null;
  }

  /**
   * Returns the index for the first line with a specific tag
   * in this snippet.
   *
   * @param tag the tag of the line to find.
   * @return -1, if not found.
   */
  public int findIndex(Object tag)
  {
    final int count = mLines.size();
    for (int i=0; i<count; i++)
    {
      final ISourceCodeLine line = mLines.get(i);
      if (compareTag(line.getTag(), tag)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Removes a line with the given tag from this snippet including the source.
   *
   * @return null if not found.
   */
  @Override
  public ISourceCodeLine remove(Object tag)
  {
    // Without a source, nothing is removed and null is returned.
    if (mSource == null) return null;

    final int count = mLines.size();
    for (int i=0; i<count; i++)
    {
      final ISourceCodeLine line = mLines.get(i);
      if (compareTag(line.getTag(), tag))
      {
        // Only the first matching line is removed.
        removeLine(i, line);
        return line;
      }
    }
    return null;
  }

  /**
   * Removes the line from this snippet and from the source.
   */
  private void removeLine(int index, ISourceCodeLine line)
  {
    // Removed from the snippet first, then from the source.
    mLines.remove(index);
    mSource.remove(line);
  }

  /**
   * Removes all lines that have a non-<code>null</code> tag.
   * Only the lines of this snippet are searched.
   */
  @Override
  public void removeTagged()
  {
    if (mSource == null) return;

    final int count = mLines.size();
    // Walks backwards so that removing line i does not shift the indices still to be visited.
    for (int i=count-1; i>=0; i--)
    {
      final ISourceCodeLine line = mLines.get(i);
      if (line.getTag() != null)
      {
        removeLine(i, line);
      }
    }
  }

  /**
   * Returns a string representation for debugging.
   * Format: "Snippet[tag: text\ntag: text...]"
   *
   * @return the string.
   */
  @Override
  public String toString()
  {
    // Each line is shown through its own toString, with lines joined by "\n".
    final StringBuffer result = new StringBuffer("Snippet[");
    final int count = mLines.size();
    for (int i=0; i<count; i++)
    {
      if (i > 0) result.append("\n");
      result.append(mLines.get(i));
    }
    result.append("]");
    return result.toString();
  }

  /**
   * Gets an empty snippet for the same underlying
   * source code.
   *
   *@return the new snippet
   */
  @Override
  public ISourceSnippet createNew()
  {
    // The new snippet shares the source but none of the lines.
    return new SourceSnippet(mSource);
  }

  /**
   * Sets/changes the source code.
   *
   * @param value the new instance.
   */
  @Override
  public void setSource(ISourceCode value)
  {
    // Lines already held stay in this snippet; they are not moved to the new source.
    mSource = value;
  }
}
