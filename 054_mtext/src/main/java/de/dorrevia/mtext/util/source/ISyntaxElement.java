package de.dorrevia.mtext.util.source;

import java.util.HashMap;
import java.util.List;

/**
 * This is the common interface of all syntax node elements for a file.
 * A tree of syntax elements directly reflects the source code. All items of the source code are 
 * represented in single syntax elements. 
 * 
 */
public interface ISyntaxElement {

	/**
	 * Returns the source code of this element.
     * 
	 * @return the source code
	 */
	public ISourceCode getSourceCode();

	/**
	 * Set the source code reference
	 */
	public void setSourceCode(final ISourceCode sourceCode);
    
	/**
	 * Gets the snippet of the source code of this element.
	 * @return the source code snippet or null if nothing is available
	 */
	public ISourceSnippet getSnippet();
	
	/**
	 * Returns the parent of the element.
	 * @return the parent or null, if the element is a root
	 */
	public ISyntaxElement getParent();

	/**
	 * Sets the parent of the element.
	 */
	public void setParent(final ISyntaxElement parent);

	/**
	 * Sets the parent of the element and handles adding/removing of commands
	 * from the list of children.
	 */
	public void setParent(final ISyntaxElement parent, final boolean handleParentList);

	/**
	 * Gets a child of the element.
	 * 
	 * @param index
	 *            the index of the child, starting with 0.
	 * @throws ArrayIndexOutOfBoundsException
	 *             if the index is less than zero or more than the number of
	 *             children
	 */
	public ISyntaxElement getChild(final int index) throws ArrayIndexOutOfBoundsException;

	/**
	 * Gets index of an element or -1, if element is not a child.
	 */
	public int indexOf(final ISyntaxElement child);

	/**
	 * Returns the number of children of this element.
	 */
	public int getChildCount();

	/**
	 * Adds a child element to the element and handles all necessary properties.
	 * 
	 * @param command
	 *            the command to add
	 */
	public void addChild(final ISyntaxElement command);

	/**
	 * Removes all children of the element and handles all necessary properties.
	 */
	public void clear();

	/**
	 * Removes a child from that element and handles all necessary properties.
	 * 
	 * @param index
	 *            the index of the child to remove
	 * @throws ArrayIndexOutOfBoundsException
	 *             if the index is less than zero or more than the number of
	 *             children
	 */
	public ISyntaxElement remove(final int index) throws ArrayIndexOutOfBoundsException;

	/**
	 * Removes a child from that element and handles all necessary properties.
	 * 
	 * @param command
	 *            the command to remove
	 */
	public boolean remove(final ISyntaxElement command, final boolean regenerate);

	/**
	 * Moves the child specified by fromIndex to the new position indicated by
	 * toIndex.
	 * 
	 * @param fromIndex
	 *            previous index of the child to move
	 * @param toIndex
	 *            index of the new position of the child
	 */
	public void moveChild(final int fromIndex, final int toIndex);

	/**
	 * Sets the current source code snippet of this element.
	 * 
	 * @param value
	 *            the new lines of source code
	 */
	public void setSnippet(ISourceSnippet value);

	/**
	 * Updates the property values of the element from the source code.
	 * 
	 * @param analyzedElements
	 *            temporarily used to keep track of the elements that have been
	 *            recreated during the current update call.
	 */
	public void update(final HashMap analyzedElements);

	/**
	 * Calls the update method of the root of the syntax tree.
	 */
	public void fullUpdate();

	/**
	 * Destroys this element.
	 */
	public void destroy();

	/**
	 * Return true if you are in the process of initialization or if your parent
	 * is still not initialized.
	 * 
	 * @return true if you are in the process of initialization.
	 */
	public boolean isLoading();

	/**
	 * Return true if you are in the process of full update or if your parent is
	 * still in full update.
	 * 
	 * @return true if you are in the process of full update.
	 */
	public boolean isFullUpdate();

	/**
	 * Simple representation of all source code lines related to this element.
	 */
	public ISourceCodeLine[] getLines();

	/**
	 * Return all source code lines related to this element.
	 * @param canGenerate whether new source code lines may be generated, if nothing is set.
	 */
	public ISourceCodeLine[] getLines(boolean canGenerate);
	/**
	 * Appends this element's lines to a list owned by the caller instead of returning a new array.
	 * A leaf appends at most one line.
	 */
	public void getLines(final List<ISourceCodeLine> allLines);
	/**
	 * Same as above, but passes canGenerate on to the implementation.
	 */
	public void getLines(final List<ISourceCodeLine> allLines, boolean canGenerate);
	
	/**
	 * Returns a copy of this element. The parent will not be copied.
	 * 
	 * @return a copy of this element.
	 */
	public Object clone();

	/**
	 * Copies the changes of the given source element into this element.
	 */
	public void mergeChanges(ISyntaxElement source);

	/**
	 * Returns a property value identified by name.
	 */
	public Object getPropertyValue(final String name);

	/**
	 * Sets a property value identified by name.
	 * @param name property name
	 * @param value new property value
	 */
	public void setPropertyValue(final String name, final Object value);

	/**
	 * Returns the property names available for {@link #getPropertyValue}.
	 */
	public String[] getPropertyNames();

	/**
	 * Returns the property classes available for {@link #getPropertyValue}.
	 */
	public Class[] getPropertyClasses();

	/**
     * Notifies the model change listeners that a particular part of the tree structure has been
     * changed.
     * 
     * @param source the source of the event
     * @param propertySource
     * @param propertyName
     */
	public void firePropertyChangeEvent(final Object source, final ISyntaxElement propertySource, final String propertyName);

	/**
     * Returns the root of the syntax tree this syntax element is included in.
     */
    public IRootSyntaxElement getRoot();

	/**
     * Returns whether the given element is part of the child hierarchy of this element.
     */
    public boolean isInChildTree(final ISyntaxElement element);

	/**
     * Returns the element the given {@link ISourceCodeLine} is assigned to or <b>null</b> if no
     * one does.
     * 
     * @param line the line to search for
     * @return element or <b>null</b>
     */
    public ISyntaxElement findLine(final ISourceCodeLine line);
    
    /**
     * Simple representation of all source code lines related to the element's selection.
     */
    public ISourceCodeLine[] getSelectionLines();

}
