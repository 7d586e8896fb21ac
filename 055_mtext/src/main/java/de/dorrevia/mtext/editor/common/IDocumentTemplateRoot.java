package de.dorrevia.mtext.editor.common;

import java.util.Iterator;

/**
 * Interface that represents a document template root.
 * A document template root is either a document template project or a folder
 * within the document template project.
 *
 * @dependencies none
 */
public interface IDocumentTemplateRoot
{

    // ------------------------------------ public interface
	
	/**
	 * Returns the name of the document template project.
	 * @return document template project name
	 */
	String getProjectName();
	
	/**
	 * Returns a description of the document template project or folder.
	 * @return description
	 */
	@Override
	String toString();  

	/**
	 * Returns a list of its children (IDocumentTemplateRoot or IDocumentTemplate).
	 * @return List of children
	 */
    Iterator<Object> getChildren();

    /**
     * Gets a child of this group.
     *
     * @param index index of child
     * @return child
     */
    Object getChild(int index);

    /**
     * Return the number of children.
     *
     * @return number of children
     */
    int getChildrenCount();

    /**
     * Returns the index of a child, if it exists.
     *
     * @param child child
     * @return index of child
     */
    int getChildIndex(Object child);

}
