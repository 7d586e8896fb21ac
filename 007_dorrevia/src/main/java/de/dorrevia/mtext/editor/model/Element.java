package de.dorrevia.mtext.editor.model;

import javax.swing.text.AttributeSet;

/**
 * Base interface of all elements of the document model tree: document parts (sections, paragraphs,
 * tables, images) and the leaf elements of a paragraph (letters, fields, marks).
 */
public interface Element extends ModelElement
{
    /**
     * Returns the kind of this element.
     *
     * @return the element type
     */
    public ElementType getType();

    /**
     * Returns the number of child elements; 0 for a leaf.
     *
     * @return the number of children
     */
    public int getChildCount();

    /**
     * Returns the child element at the given index.
     *
     * @param index the index of the child
     * @return the child element
     * @throws IndexOutOfBoundsException if the index is not a valid child index
     */
    public Element getChild(int index) throws IndexOutOfBoundsException;

    /**
     * Returns whether this element is a leaf, that is, has no children.
     *
     * @return true for a leaf
     */
    public boolean isLeaf();

    /**
     * Returns the number of document positions this element takes up.
     *
     * @return the length of this element
     */
    public int getLength();

    /**
     * Returns whether this element is shown.
     *
     * @return true if the element is visible
     */
    public boolean isVisible();

    /**
     * Returns whether this element is protected against editing.
     *
     * @return true if protected
     */
    public boolean isProtected();

    /**
     * Returns whether this element starts a protected range.
     *
     * @return true if a protected range starts here
     */
    public boolean isProtectionStart();

    /**
     * Returns whether this element ends a protected range.
     *
     * @return true if a protected range ends here
     */
    public boolean isProtectionEnd();

    /**
     * Returns the position within its paragraph that this element requires.
     *
     * @return the required position
     */
    public ElementPosition requiredPosition();

    /**
     * Returns the attributes of this element.
     *
     * @return the attribute set
     */
    public AttributeSet getAttributes();

    /**
     * Creates the undo operation that restores this element after it has been deleted at the given
     * position.
     *
     * @param position the position the element is deleted from
     * @return the undo operation
     */
    public UndoRedoOperation newUndoDeleteOperation(int position);
}
