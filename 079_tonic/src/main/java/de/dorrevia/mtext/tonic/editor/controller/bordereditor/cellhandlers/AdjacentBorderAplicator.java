/*
 * Collects border changes for cells next to a selection, then turns them into one border operation
 * per cell. handle edits a four-slot array (left, top, right, bottom) for the adjacent cell it is
 * currently working on, held in mLineStyles. It moves that array into mModifiedAdjacentBorders as
 * soon as a call names a different cell. afterSelection moves the last pending array in and queues
 * a change on the shared ComplexOperation for each map entry.
 */
package de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.Border;

import java.util.HashMap;
import java.util.Map;

/**
 * Updates adjacent cell borders when adding border on a cell edge.
 */
public class AdjacentBorderAplicator implements AdjacentCellHandler
{
    private final ComplexOperation mComplexOperation;
    /**
     * The arrays stored here are the same ones later edited in place, and subclasses read and
     * write this map directly.
     */
    protected final Map<Cell, LineStyle[]> mModifiedAdjacentBorders = new HashMap<>();
    protected LineStyle[] mLineStyles;
    protected Cell mLastCell;
    private TreePosition mTreePosition;

    public AdjacentBorderAplicator(ComplexOperation complexOperation, TreePosition treePosition) {
        mComplexOperation = complexOperation;
        mTreePosition = treePosition;
    }

    /**
     * Returns the stored array itself when the cell was seen before, so edits keep piling up on
     * it. Otherwise it builds a new array from the cell's local border, or failing that its
     * resolved border, which must not be null.
     */
    protected LineStyle[] getBorders(Cell cell) {
        if (mModifiedAdjacentBorders.containsKey(cell)) {
            return mModifiedAdjacentBorders.get(cell);
        } else {
            Borders adjacentBordersLocal = cell.getStyle()
                    .getLocalProperty(BackgroundBorderProperties.BORDER);
            Borders adjacentBorders =  adjacentBordersLocal != null ?
                    adjacentBordersLocal : cell.getStyle().getBorder();
            return new LineStyle[] {
                    adjacentBorders.getLeft(),
                    adjacentBorders.getTop(),
                    adjacentBorders.getRight(),
                    adjacentBorders.getBottom() };
        }
    }

    @Override
    public void handle(Cell mainCell, Cell adjacentCell, Border borderPosition, LineStyle desiredStyle)
    {
        // Because of this flush, calls for one cell can come in separate runs; returning to a cell
        // later reloads its stored array from the map.
        if (mLastCell != null && adjacentCell != mLastCell) {
            mModifiedAdjacentBorders.put(mLastCell, mLineStyles);
            mLineStyles = null;
        }
        mLastCell = adjacentCell;
        if (mLineStyles == null) {
            mLineStyles = getBorders(mLastCell);
        }
        // The slot written is the one getOpositeOrdinal gives for borderPosition, and only the
        // components set in desiredStyle replace those of that slot's current style.
        int oneBasedIndex = borderPosition.getOpositeOrdinal();
        LineStyle previousStyle = mLineStyles[oneBasedIndex];
        mLineStyles[oneBasedIndex] = CellHandler.getModifiedLineStyle(previousStyle, desiredStyle);
    }

    /**
     * Applies pending adjacent border updates
     * @throws OperationFailedException If applying the updates fails.
     */
    @Override
    public void afterSelection() throws OperationFailedException
    {
        if (mLineStyles != null) {
            //add last modified entry
            mModifiedAdjacentBorders.put(mLastCell, mLineStyles);
            mLastCell = null;
            mLineStyles = null;
        }
        // HashMap order, so the queued operations come in no fixed cell order.
        for (Map.Entry<Cell, LineStyle[]> entry : mModifiedAdjacentBorders.entrySet()) {
            Cell adjacentRegionCell = entry.getKey();
            LineStyle[] modifiedBorders = entry.getValue();
            Borders mergedBorders = new Borders(modifiedBorders[0], modifiedBorders[1],
                    modifiedBorders[2], modifiedBorders[3]);
            Operation operation = adjacentRegionCell.changeStyleProperty(mTreePosition,
                    null, BackgroundBorderProperties.BORDER, mergedBorders);
            mComplexOperation.addOperation(operation);
        }
    }
}
