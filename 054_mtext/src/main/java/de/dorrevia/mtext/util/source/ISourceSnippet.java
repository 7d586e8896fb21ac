package de.dorrevia.mtext.util.source;

/**
 * Contains a list of {@link ISourceCodeLine} instances that are used for source
 * code line mapping. For each element (command) we get a list of lines that
 * were part of its source code.
 */
public interface ISourceSnippet {
	/**
	 * This adds a new line to a snippet. Text and tag will be put into a newly generated ISourceCodeLine object.
	 */
	public void add(final String text, final Object tag);

	/**
	 * This adds a source code line to the list of source code lines.
	 */
	public void add(final ISourceCodeLine line);
 
	/**
	 * This adds all lines from a snippet to this snippet.
	 */
	public void add(final ISourceSnippet source);

	/**
	 * clearSnippets calls this and then discards the snippet, so the snippet need not stay usable
	 * afterwards.
	 */
	public void clear();
	
	/**
	 * Gets line at the given index.
	 * 
	 * @exception ArrayIndexOutOfBoundsException if index is less than zero or more than the number of lines
	 */
	public ISourceCodeLine get(final int index) throws ArrayIndexOutOfBoundsException;
	
	/**
	 * Gets the line with the given tag or null if tag is not found.
	 */ 
	public ISourceCodeLine get(final Object tag);
	
	/**
	 * The source may be null. AbstractSyntaxElement fills it from the parent when the element is
	 * attached, and SingleLineSourceSnippet ignores add and set while it is null.
	 */
	public ISourceCode getSource();
	public void setSource(final ISourceCode source);
 
	/**
	 * Updates this source and handles changes in number of lines itself.
	 */
	public void set(final ISyntaxElement syntaxElement, final String text, final Object tag,
                    final InsertionPoint insertionPoint, final Object insertionTag);

	/**
	 * Gets number of lines in the snippet.
	 */
	public int size();
	
	/**
	 * Finds line with the given tag.
	 */
	public ISourceCodeLine find(final Object tag);
	
	/**
	 * Removes line with the given tag from the snippet and from the source code.
	 * @return Removed line or null, if it was not found.
	 */
	public ISourceCodeLine remove(final Object tag);
	
	/**
	 * Remove all lines that have a tag from the snippet and from the source code.
	 */
	public void removeTagged();
	
	/**
	 * Create a new instance of this snippet with the same type. Domain-specific implementations
     * should override this to create instances of their specific sub classes.
	 */
	public ISourceSnippet createNew();
}
