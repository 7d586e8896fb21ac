package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A selection defined by start and end position, which may also hold the
 * selected cells (if any)
 */
public class TextSelection
{
    private final TreePosition mStartPosition;
    private final TreePosition mEndPosition;
    private final boolean mForward;
    /**
     * Null means no explicit cell list; getSelectedCells then derives the cells from the start
     * position.
     */
    private List<Cell> mSelectedCells;
    private final AbstractPartInstance mStartPositionInstance;
    private final AbstractPartInstance mEndPositionInstance;
    
    public TextSelection(final TreePosition startPosition, final TreePosition endPosition, final boolean forward, 
    	final AbstractPartInstance startInstance, final AbstractPartInstance endInstance)
    {
        mStartPosition = startPosition;
        mEndPosition = endPosition;
        mForward = forward;
        mStartPositionInstance = startInstance;
        mEndPositionInstance = endInstance;
    }

    @Override
	public int hashCode()
    {
		// Uses the same fields as equals. The cell list can be replaced after construction, so the
		// hash changes with it.
		return Objects.hash(mEndPosition, mEndPositionInstance, mForward, mSelectedCells, mStartPosition,
				mStartPositionInstance);
	}
    
	@Override
	public boolean equals(Object obj)
    {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TextSelection other = (TextSelection) obj;
		if (Objects.equals(mEndPosition, other.mEndPosition)
				&& Objects.equals(mEndPositionInstance, other.mEndPositionInstance)
				&& mForward == other.mForward
				&& Objects.equals(mSelectedCells, other.mSelectedCells)
				&& Objects.equals(mStartPosition, other.mStartPosition)
				&& Objects.equals(mStartPositionInstance, other.mStartPositionInstance))
		{
			return true;
		}
		return false;
	}

	public TextSelection(final TextSelection copyOf)
    {
        // Positions are copied into new TreePosition objects, but the cell list and part instances
        // are shared with the source.
        this(new TreePosition(copyOf.mStartPosition), new TreePosition(copyOf.mEndPosition), 
        	copyOf.mForward, copyOf.mStartPositionInstance, copyOf.mEndPositionInstance);
        mSelectedCells = copyOf.mSelectedCells;
    }

    public TreePosition getStartPosition()
    {
        return mStartPosition;
    }

    public TreePosition getEndPosition()
    {
        return mEndPosition;
    }

    public List<Cell> getSelectedCells(final Element dom)
    {
        // Without an explicit list: a single cell if the start resolves to a Cell, otherwise an
        // empty list. Neither result can be modified.
        if (mSelectedCells == null)
        {
            final Element element = mStartPosition.resolve(dom);
            if (element instanceof Cell)
                return Collections.singletonList((Cell)element);
            else
                return Collections.emptyList();
        }
        else
            return mSelectedCells;
    }
    
    /** Set complete list of selected table cells
     * 
     * @param selectedCells List of selected table cells
     */
    public void setSelectedCells(final List<Cell> selectedCells)
    {
        mSelectedCells = selectedCells;
    }

    public boolean isForwardDirection()
    {
        return mForward;
    }
    
    /** Is a position within this selection
     * 
     * @param position The tree position to check
     * @return <code>True</code> if the position is within this selection
     */
    public boolean isInside(final TreePosition position)
    {
    	return isInside(position, false);
    }

    /** Is a position within this selection
     * 
     * @param position The tree position to check
     * @param ignoreOffset Ignore the offset in start or end position
     * @return <code>True</code> if the position is within this selection
     */
    public boolean isInside(final TreePosition position, final boolean ignoreOffset)
    {
        // Ancestor checks run first. A position that is a parent of the start or end counts as
        // inside even though it compares before the start.
        if (position.isInParentTreeOf(mStartPosition) || position.isInParentTreeOf(mEndPosition))
            return true;
        else if ((mSelectedCells != null) && !mSelectedCells.isEmpty())
        	return checkSelectedCells(position);
        else if ((position.compareTo(mStartPosition, ignoreOffset) >= 0) && 
        	(position.compareTo(mEndPosition, ignoreOffset) <= 0))
        {
        	return true;
        }
        else
            return false;
    }
    
    private boolean checkSelectedCells(final TreePosition position)
    {
    	// The position is resolved relative to the first selected cell, not the document root. The
    	// caller guarantees the list is non-empty.
    	final Element element = position.resolve(mSelectedCells.get(0));
        final List<Cell> cells = ElementFinder.getAllParentElements(element, Cell.class);
        // Inside if the element lies within any selected cell.
        boolean contains = Utils.containsAny(mSelectedCells, cells);
    	if (contains)
        	return true;
        else
        {
            // Otherwise inside if the element contains a selected cell; cells below the element
            // are walked in order until one matches.
            Cell cell = ElementFinder.findFirstDomElement(element, Cell.class);
            while (cell != null)
            {
            	if (mSelectedCells.contains(cell))
            		return true;
            	cell = ElementFinder.findNextElement(element, cell, true);
            }
            return false;
        }
    }

    /** Does this selection start at a cell
     * 
     * @param dom The DOM that contain this selection
     * 
     * @return <code>True</code> if this selection references cells
     */
    public boolean isTableSelection(final Element dom)
    {
        return mStartPosition.resolve(dom) instanceof Cell;
    }

    /** Is this selection inside a single table cell
     * 
     * @param dom The DOM that contain this selection
     * 
     * @return <code>True</code> if start and end lie in the same table cell
     */
    public boolean isInsideTable(final Element dom)
    {
    	final Cell startCell = ElementFinder.getParentCell(mStartPosition.resolve(dom));
    	final Cell endCell = ElementFinder.getParentCell(mEndPosition.resolve(dom));
        // A selection that starts at a cell is a table selection, never "inside" one. Start and
        // end must resolve to the identical cell.
        return !isTableSelection(dom) && (startCell != null) && (startCell == endCell);
    }

    /** Does this selection consist of the whole text span
     * 
     * @param dom The DOM that contain this selection
     */
    public boolean isCompleteSpanSelection(final Element dom)
    {
    	final Element element = mStartPosition.resolve(dom);
    	// Applies only when the start is a Span at offset 0.
    	if ((element instanceof Span) && (mStartPosition.getOffset() == 0))
    	{
    		// The end must resolve to a Span; the cast throws otherwise.
    		final Span end = (Span)mEndPosition.resolve(dom);
        	// Length is measured with the end part instance, since span length takes the instance
        	// as input.
        	return (end.length(mEndPositionInstance) == mEndPosition.getOffset());
    	}
    	else
    		return false;
    }
    
	public AbstractPartInstance getStartPositionInstance()
    {
        return mStartPositionInstance;
    }

	public AbstractPartInstance getEndPositionInstance()
    {
        return mEndPositionInstance;
    }
}
