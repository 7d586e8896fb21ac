package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

/**
 * Holds the caret's model and view positions and related navigation state; -1 and null mean unset.
 */
public class Caret
{
    /**
     * EMPTY is the unset marker; isImageSelected compares against it by identity.
     */
    private TreePosition mPosition = TreePosition.EMPTY;
    private ViewTreePosition mViewPosition;
    private boolean mHidden = false;
    // stores the initial text offset
    private int mInitialOffset = -1;
    /** stores the table position */
    private Table.TablePosition mTablePosition = null;
    /**
     * -1 means unset; resetRepeatedViewIndex restores this value.
     */
    private int mRepeatedViewIndex = -1;
    private boolean mShow = true;
    private boolean mAutoScroll = true;

    /**
     * Package-private, so only this package creates carets.
     */
    Caret()
    {
    }

    /**
     * Gets the start text position of the caret.
     * 
     * @return The start text position.
     */
    public int getTextPosition()
    {
        return mPosition.getOffset();
    }

    /**
     * The current caret tree position.
     * 
     * @return A {@link TreePosition} value.
     */
    public TreePosition getPosition()
    {
        return mPosition;
    }

    /**
     * Can be used to set the caret's position.
     * 
     * @param position The position to set.
     */
    public void setPosition(TreePosition position)
    {
        mPosition = position;
    }

    /**
     * The caret's view tree position.
     * 
     * @return A {@link ViewTreePosition} value.
     */
    public ViewTreePosition getViewPosition()
    {
        return mViewPosition;
    }

    /**
     * Sets the view position.
     * 
     * @param position The position to set.
     */
    public void setViewPosition(ViewTreePosition position)
    {
        mViewPosition = position;
    }

    /**
     * Indicates whether the caret is currently hidden.
     * 
     * @return <code>true</code> if the caret is hidden, otherwise
     *         <code>false</code>.
     */
    public boolean isHidden()
    {
        return mHidden;
    }

    /**
     * Sets the hidden state of the caret.
     * 
     * @param hidden Indicates whether the caret should be hidden (
     *            <code>true</code>) or not (<code>false</code>).
     */
    public void setHidden(boolean hidden)
    {
        mHidden = hidden;
    }

    /**
     * Resets the repeated view index.
     */
    public void resetRepeatedViewIndex()
    {
        mRepeatedViewIndex = -1;
    }

    void resetInitialOffset()
    {
        mInitialOffset = -1;
    }

    void setInitialOffset(int offset)
    {
        mInitialOffset = offset;
    }

    int getInitialOffset()
    {
        return mInitialOffset;
    }

    /**
     * Clears the whole table position, not just a row.
     */
    void resetRowIndex()
    {
        mTablePosition = null;
    }

    void setTablePosition(Table.TablePosition tablePosition)
    {
        mTablePosition = tablePosition;
    }

    Table.TablePosition getTablePosition()
    {
        return mTablePosition;
    }

    void setRepeatedViewIndex(int index)
    {
        mRepeatedViewIndex = index;
    }

    int getRepeatedViewIndex()
    {
        return mRepeatedViewIndex;
    }

    /**
     * Checks if an {@link AbstractImage} or an {@link AttachmentSection} is selected by the caret
     * or not.
     * 
     * @param dom The {@link Element} where the caret points to an {@link Element}
     * @return <code>True</code>, if an image is selected by the caret, otherwise <code>false</code>
     */
    public boolean isImageSelected(Element dom)
    {
        // Compared by identity; any other position goes on to resolve.
        if (mPosition == TreePosition.EMPTY)
        {
            return false;
        }
        try
        {
            Element element = mPosition.resolve(dom);
            if (element instanceof AbstractImage || element instanceof AttachmentSection)
            {
                return true;
            } else
            {
                return false;
            }
        } catch (IndexOutOfBoundsException x)
        {
            // the caret position may no longer be resolvable in the given element
            return false;
        }
    }

    void setShow(boolean show)
    {
        this.mShow = show;
    }

    boolean isShow()
    {
        return mShow;
    }

    void setAutoScroll(boolean autoScroll)
    {
        this.mAutoScroll = autoScroll;
    }

    boolean isAutoScroll()
    {
        return mAutoScroll;
    }
}
