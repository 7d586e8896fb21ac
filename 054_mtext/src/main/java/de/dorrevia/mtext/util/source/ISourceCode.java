package de.dorrevia.mtext.util.source;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

/**
 * A list of source code lines. Each line is associated with an Object (tag).
 */
public interface ISourceCode {

	/**
	 * Get number of lines.
	 */
	public int size();
	
	/**
	 * Gets line at the specified index.
	 * 
	 * @exception ArrayIndexOutOfBoundsException if the index is less than zero or more than size() - 1
	 */
	public ISourceCodeLine get(final int index) throws ArrayIndexOutOfBoundsException;
	
	/**
	 * Updates the line at the given index and sets text and tag.
	 * @param index index to update.
	 * @param text new text
	 * @param tag new associated tag
	 */
	public ISourceCodeLine set(final int index, final String text, Object tag) throws ArrayIndexOutOfBoundsException;

	/**
	 * Update a given line.
	 */
	public void set(final ISourceCodeLine line, final String value, final Object tag);
	
	/**
	 * Adds a source code line to the end of the document and returns the new
	 * line.
	 */
	public ISourceCodeLine add(final String value, final Object tag);

	/**
	 * Insert a text at a specified index.
	 */
	public ISourceCodeLine insert(final int index, final String text, final Object tag);
	
	/**
	 * Inserts an already existing line object at a specified index.
	 */
	public void insert(final int index, final ISourceCodeLine line);

	/**
	 * Given two elements that already exist in this source code. Check if their order is as given.
	 * If not, swap them.
	 */
	public void ensureLineOrder(final ISourceCodeLine line1, final ISourceCodeLine line2);

	/**
	 * Return whether the two lines are in the given order in the source code.
	 */
	public boolean isLineOrder(final ISourceCodeLine line1, final ISourceCodeLine line2);

	/**
	 * Removes all elements from this source code.
	 */
	public void clear();

	/**
	 * Remove one specific element from the list.
	 */
	public boolean remove(final ISourceCodeLine line);

	/**
	 * Remove elements from a list.
	 */
	public boolean removeAll(final Collection<ISourceCodeLine> lines);

	/**
	 * Find the index of the given line.
	 */
	public int indexOf(final ISourceCodeLine line);

	/**
	 * Returns index of the line with the given tag.
	 */
	public int findIndex(Object tag);

	/**
	 * Write the content of the source code to the writer.
	 */
	public void write(final Writer writer) throws IOException;

	/**
	 * Indicates that the given syntax element has been added to the given parent element (or another container).
	 */
	public void syntaxElementAdded(final ISyntaxElement syntaxElement, final ISyntaxElement parentSyntaxElement);

	/**
	 * Indicates that the given syntax element has been removed from the given parent element.
	 */
	public void syntaxElementRemoved(final ISyntaxElement syntaxElement, final ISyntaxElement parentSyntaxElement);

	/**
	 * Indicates that the given syntax element has been moved to the given parent element.
	 */
	public void syntaxElementMoved(final ISyntaxElement syntaxElement, final ISyntaxElement newParentSyntaxElement);

	/**
	 * Registered listeners receive SourceCodeEvent callbacks when the text is modified or the
	 * source is disposed.
	 */
	public void addSourceCodeListener(final ISourceCodeListener listener);
	public void removeSourceCodeListener(final ISourceCodeListener listener);

	/**
	 * Syntax tree listeners are informed through structureChanged with a SyntaxTreeEvent.
	 */
	public void addSyntaxTreeListener(final ISyntaxTreeListener listener);
	public void removeSyntaxTreeListener(final ISyntaxTreeListener listener);

	/**
	 * Returns the line indices of the given source code snippet.
	 */
	public int[] getLineNumbers(final ISourceSnippet snippet);

	/**
	 * Returns the line indices of the complete source code for the given syntax element.
	 */
	public int[] getLineNumbers(final ISyntaxElement syntaxElement);

	/**
	 * Returns the line indices of the source code for the selection of the given syntax element.
	 */
	public int[] getSelectionLineNumbers(final ISyntaxElement syntaxElement);

	/**
	 * Returns the current list of lines.
	 */
	public ISourceCodeLine[] getLines();

	/**
	 * These two calls toggle lock mode; isLocked reports whether it is in effect.
	 */
	public void lock();
	public void unlock();

	/**
	 * Check if this document is currently in lock mode.
	 */
	public boolean isLocked();

}
