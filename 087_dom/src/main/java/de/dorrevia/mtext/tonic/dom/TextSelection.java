package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A selection between a start and an end position inside the document, optionally covering a set of table cells.
 */
public class TextSelection {

    /**
     * The position where this selection starts.
     */
    private final TreePosition mStartPosition;
    /**
     * The position where this selection ends.
     */
    private final TreePosition mEndPosition;

    /**
     * Is the selection running in forward direction (from start to end)
     * or is it running in backward direction (from end to start).
     */
    private final boolean mForward;

    /**
     * Null means no explicit cell set; getSelectedCells then derives one from the start position.
     */
    private List<Cell> mSelectedCells;

    /**
     * The part instance related to the start position of the text selection.
     */
    private final AbstractPartInstance mStartPositionInstance;
    /**
     * The part instance related to the end position of the text selection.
     */
    private final AbstractPartInstance mEndPositionInstance;

    public TextSelection(TreePosition startPosition, TreePosition endPosition, boolean forward,
            AbstractPartInstance startInstance, AbstractPartInstance endInstance) {
        mStartPosition = startPosition;
        mEndPosition = endPosition;
        mForward = forward;
        mStartPositionInstance = startInstance;
        mEndPositionInstance = endInstance;
    }

    @Override
    public int hashCode() {
        // The cell list takes part in hashing, so setSelectedCells changes the hash code; do not
        // change it while the selection is a key in a hash-based collection.
        return Objects.hash(mEndPosition, mEndPositionInstance, mForward, mSelectedCells, mStartPosition,
                mStartPositionInstance);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TextSelection other = (TextSelection) obj;
        return Objects.equals(mEndPosition, other.mEndPosition)
                && Objects.equals(mEndPositionInstance, other.mEndPositionInstance) && mForward == other.mForward
                && Objects.equals(mSelectedCells, other.mSelectedCells)
                && Objects.equals(mStartPosition, other.mStartPosition)
                && Objects.equals(mStartPositionInstance, other.mStartPositionInstance);
    }

    public TextSelection(TextSelection copyOf) {
        // Positions are copied, so moving one selection's positions does not move the other's.
        this(new TreePosition(copyOf.mStartPosition), new TreePosition(copyOf.mEndPosition), copyOf.mForward,
                copyOf.mStartPositionInstance, copyOf.mEndPositionInstance);
        // The cell list is shared with the source selection, not copied.
        mSelectedCells = copyOf.mSelectedCells;
    }

    public TreePosition getStartPosition() {
        return mStartPosition;
    }

    public TreePosition getEndPosition() {
        return mEndPosition;
    }

    /**
     * Returns a list with all cells that are selected.
     * If no cells were set, the list either contains the cell at the start position or is empty.
     */
    public List<Cell> getSelectedCells(Element dom) {
        if (mSelectedCells == null) {
            // Without an explicit cell set, the selection is a cell selection only when the start
            // position resolves to a cell.
            Element element = mStartPosition.resolve(dom);
            if (element instanceof Cell) {
                return Collections.singletonList((Cell) element);
            } else {
                return Collections.emptyList();
            }
        } else {
            return mSelectedCells;
        }
    }

    public void setSelectedCells(List<Cell> selectedCells) {
        mSelectedCells = selectedCells;
    }

    /**
     * @return {@link #mForward}
     */
    public boolean isForwardDirection() {
        return mForward;
    }

    /**
     * @see #isInside(TreePosition, boolean)
     */
    public boolean isInside(TreePosition position) {
        return isInside(position, false);
    }

    /**
     * Checks if the given {@link TreePosition} lays inside this selection.
     * Positions with the element being a parent tree of start or end positions will return true regardless of the offset.
     * @param position the TreePosition to be checked.
     * @param ignoreOffset whether offsets are ignored when comparing the position with the start and end positions.
     * @return true if position lays inside this selection.
     */
    public boolean isInside(TreePosition position, boolean ignoreOffset) {
        // Ancestors of either end always count as inside, whatever the offsets or selected cells.
        if (position.isInParentTreeOf(mStartPosition) || position.isInParentTreeOf(mEndPosition)) {
            return true;
        } else {
            // A non-empty cell set replaces the start/end range check; an empty list falls back to
            // that check.
            if (mSelectedCells != null && !mSelectedCells.isEmpty()) {
                return checkSelectedCells(position);
            } else {
                // Both bounds are inclusive, so the start and end positions themselves count as
                // inside.
                return position.compareTo(mStartPosition, ignoreOffset) >= 0
                        && position.compareTo(mEndPosition, ignoreOffset) <= 0;
            }
        }
    }

    private boolean checkSelectedCells(TreePosition position) {
        // The position is resolved against the first selected cell, not against the document root.
        Element element = position.resolve(mSelectedCells.get(0));
        @SuppressWarnings("unchecked") List<Cell> cells = ElementFinder.getAllParentElements(element, Cell.class);
        // Inside if any cell enclosing the resolved element is selected.
        boolean contains = Utils.containsAny(mSelectedCells, cells);
        if (contains) {
            return true;
        } else {
            // Otherwise inside if any cell found below the element is selected, for example a row
            // that holds a selected cell.
            Cell cell = ElementFinder.findFirstDomElement(element, Cell.class);
            while (cell != null) {
                if (mSelectedCells.contains(cell)) {
                    return true;
                }
                cell = ElementFinder.findNextElement(element, cell, true);
            }
            return false;
        }
    }

    public boolean isTableSelection(Element dom) {
        return mStartPosition.resolve(dom) instanceof Cell;
    }

    public boolean isInsideTable(Element dom) {
        Cell startCell = ElementFinder.getParentCell(mStartPosition.resolve(dom));
        Cell endCell = ElementFinder.getParentCell(mEndPosition.resolve(dom));
        // True only when both ends lie in the same cell and the start is not the cell itself; the
        // null check keeps two positions outside any table from counting as equal.
        return !isTableSelection(dom) && startCell != null && startCell == endCell;
    }

    public boolean isCompleteSpanSelection(Element dom) {
        Element element = mStartPosition.resolve(dom);
        // Complete only when the start is at offset 0 of a span and the end offset equals the end
        // span's length for the end instance.
        if (element instanceof Span && mStartPosition.getOffset() == 0) {
            // The end position must resolve to a Span once the start does; any other element
            // throws ClassCastException.
            Span end = (Span) mEndPosition.resolve(dom);
            if (end.length(mEndPositionInstance) == mEndPosition.getOffset()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the {@link AbstractPartInstance} that is related to the position where the selection started.
     */
    public AbstractPartInstance getStartPositionInstance() {
        return mStartPositionInstance;
    }

    /**
     * Returns the {@link AbstractPartInstance} that is related to the position where the selection ended.
     */
    public AbstractPartInstance getEndPositionInstance() {
        return mEndPositionInstance;
    }
}
