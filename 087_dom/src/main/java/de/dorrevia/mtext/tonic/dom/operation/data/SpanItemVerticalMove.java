/*
 * Holds the data of an operation that moves a span item up or down. The base class keeps the
 * inverted flag and the original and current tree positions. This class adds the parent and index
 * the item had before the move, and the direction.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class SpanItemVerticalMove extends AbstractOperationData
{
    private final TreePosition mOriginalParent;
    private final int mOriginalIndex;
    /**
     * True for a move up, false for a move down, as isMoveUp returns it.
     */
    private final boolean mMoveUp;


    public SpanItemVerticalMove(boolean inverted, TreePosition originalTreePosition,
        TreePosition currentTreePosition, TreePosition originalParent, int originalIndex,
        boolean moveUp)
    {
        super(inverted, originalTreePosition, currentTreePosition);
        mOriginalParent = originalParent;
        mOriginalIndex = originalIndex;
        mMoveUp = moveUp;
    }


    public TreePosition getOriginalParent()
    {
        return mOriginalParent;
    }


    public int getOriginalIndex()
    {
        return mOriginalIndex;
    }


    public boolean isMoveUp()
    {
        return mMoveUp;
    }
}
