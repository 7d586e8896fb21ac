package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

/**
 * The position of the caret.
 */
public class Caret
{
    /** The position in the document. */
    private TreePosition mPosition = TreePosition.EMPTY;
    /** The logical position in the view model. */
    private ViewTreePosition mViewPosition;
    /** <code>true</code> if the caret is hidden. */
    private boolean mHidden = false;
    /** The initial offset, -1 if not set. */
    private int mInitialOffset = -1;
    /** The table position of the caret. */
    private Table.TablePosition mTablePosition = null;
    /** The index of the section in repeated table rows / elements that holds the caret. */
    private int mRepeatedViewIndex = -1;
    /** The flag whether the caret should be shown. */
    private boolean mShow = true;
    /** The flag whether the last position should be scrolled into view. */
    private boolean mAutoScroll = true;
    
    /**
     * Creates the caret.
     */
    Caret()
    {}

    /**
     * Returns the text position.
     *
     * @return the text position
     */
    public int getTextPosition()
    {
        return mPosition.getOffset();
    }

    /**
     * Returns the document position.
     *
     * @return the document position
     */
    public TreePosition getPosition()
    {
        return mPosition;
    }

    /**
     * Sets the document position.
     *
     * @param position the document position
     */
    public void setPosition(TreePosition position)
    {
        // Pass TreePosition.EMPTY rather than null, because isImageSelected resolves every
        // position except EMPTY.
        mPosition = position;
    }

    /**
     * Returns the view position.
     *
     * @return the viewPosition
     */
    public ViewTreePosition getViewPosition()
    {
        return mViewPosition;
    }

    /**
     * Sets the view position.
     *
     * @param position the view position
     */
    public void setViewPosition(ViewTreePosition position)
    {
        mViewPosition = position;
    }

    /**
     * Checks whether the caret is hidden.
     *
     * @return <code>true</code> if it is hidden
     */
    public boolean isHidden()
    {
        return mHidden; 
    }

    /**
     * Sets whether the caret is hidden.
     *
     * @param hidden <code>true</code> if it is hidden
     */
    public void setHidden(boolean hidden)
    {
        mHidden = hidden;
    }

    /**
     * Resets the value of the repeated view index.
     */
    public void resetRepeatedViewIndex()
    {
        // -1 marks that no repeated section holds the caret.
        mRepeatedViewIndex = -1;
    }

    /**
     * Resets the initial offset.
     */
    void resetInitialOffset()
    {
        // -1 marks the initial offset as not set.
        mInitialOffset = -1;
    }

    /**
     * Sets the initial offset.
     *
     * @param offset the initial offset
     */
    void setInitialOffset(int offset)
    {
        mInitialOffset = offset;
    }

    /**
     * Returns the initial offset that has been set.
     *
     * @return the initialOffset
     */
    int getInitialOffset()
    {
        return mInitialOffset;
    }

    /**
     * Resets the row index.
     */
    void resetRowIndex()
    {
        // Clears the whole table position, not only a row index.
        mTablePosition = null;
    }

    /**
     * Sets the table position.
     *
     * @param tablePosition the tablePosition
     */
    void setTablePosition(Table.TablePosition tablePosition)
    {
        mTablePosition = tablePosition;
    }

    /**
     * Returns the tablePosition that has been set.
     *
     * @return the tablePosition
     */
    Table.TablePosition getTablePosition()
    {
        return mTablePosition;
    }

    /**
     * Sets the repeated view index.
     *
     * @param index the repeatedViewIndex
     */
    void setRepeatedViewIndex(int index)
    {
        mRepeatedViewIndex = index;
    }

    /**
     * Returns the repeated view index that has been set.
     *
     * @return the repeatedViewIndex
     */
    int getRepeatedViewIndex()
    {
        return mRepeatedViewIndex;
    }

    /**
     * Checks whether the caret position resolves to an image or attachment section.
     *
     * @param dom the element to resolve the position in
     * @return <code>true</code> if an image or attachment section is selected
     */
    public boolean isImageSelected(Element dom)
    {
        // Compared by identity, so only the shared EMPTY instance skips resolving.
        if (mPosition == TreePosition.EMPTY)
        {
            return false;
        }
        // The position may no longer fit the given element. Resolving can then go out of bounds,
        // which counts as nothing selected.
        try
        {
            Element element = mPosition.resolve(dom);
            return element instanceof AbstractImage || element instanceof AttachmentSection;
        }
        catch (IndexOutOfBoundsException e)
        {
            return false;
        }
    }

    /**
     * Sets whether the caret should be shown.
     *
     * @param show <code>true</code> if the caret should be shown
     */
    void setShow(boolean show)
    {
        mShow = show;
    }

    /**
     * Checks whether the caret should be shown.
     *
     * @return <code>true</code> if the caret should be shown
     */
    boolean isShow()
    {
        return mShow;
    }

    /**
     * Sets the autoScroll flag.
     *
     * @param autoScroll <code>true</code> if the caret should be scrolled into view
     */
    void setAutoScroll(boolean autoScroll)
    {
        mAutoScroll = autoScroll;
    }

    /**
     * Checks whether the caret should be scrolled into view.
     *
     * @return <code>true</code> if the caret should be scrolled into view
     */
    boolean isAutoScroll()
    {
        return mAutoScroll;
    }
}
