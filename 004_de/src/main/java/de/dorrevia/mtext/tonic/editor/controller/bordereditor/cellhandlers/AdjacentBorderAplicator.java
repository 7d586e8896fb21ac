package de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.Border;

import java.util.HashMap;
import java.util.Map;

/**
 * Accumulates border changes for the cells next to the selection. afterSelection emits one style
 * operation per neighbour, so a cell touched from several sides gets a single combined change.
 */
public class AdjacentBorderAplicator implements AdjacentCellHandler {

    private final ComplexOperation mComplexOperation;

    /**
     * Keys are matched by Cell.equals/hashCode. The array order must match the Borders
     * constructor.
     */
    protected final Map<Cell, LineStyle[]> mModifiedAdjacentBorders = new HashMap<>(); // left, top, right, bottom

    protected LineStyle[] mLineStyles; // left, top, right, bottom

    protected Cell mLastCell;

    private TreePosition mTreePosition;

    public AdjacentBorderAplicator(ComplexOperation complexOperation, TreePosition treePosition) {
        mComplexOperation = complexOperation;
        mTreePosition = treePosition;
    }

    /**
     * A cached array comes back as the same instance, so later edits add to earlier ones.
     * Otherwise the cell's local border wins over its resolved style border.
     */
    protected LineStyle[] getBorders(Cell adjacentCell) {

        if (mModifiedAdjacentBorders.containsKey(adjacentCell)) {

            return mModifiedAdjacentBorders.get(adjacentCell);
        } else {
            Borders borders = (Borders) ((CellStyle) adjacentCell.getStyle()).getLocalProperty(BackgroundBorderProperties.BORDER);
            borders = borders != null ? borders : adjacentCell.getStyle().getBorder();
            return new LineStyle[]{borders.getLeft(), borders.getTop(), borders.getRight(), borders.getBottom()};
        }
    }

    @Override
    public void handle(Cell actualCell, Cell adjacentCell, Border border, LineStyle newSetting) {

        // is there already information about the adjacent cell?
        // if not cached yet, just set up a clean change operation
        if (mLastCell != null && adjacentCell != mLastCell) {
            // the processing of one cell is finished.
            mModifiedAdjacentBorders.put(mLastCell, mLineStyles);
            mLineStyles = null;
        }
        mLastCell = adjacentCell;
        if (mLineStyles == null) {
            mLineStyles = getBorders(mLastCell);
        }

        // get the (unmodified) matching border from the set of borders of the adjacent cell
        final int borderOrdinal = border.getOpositeOrdinal();
        // The ordinal is used as an index into the left/top/right/bottom array, so it must follow
        // that order.
        final LineStyle adjacentCellModel = mLineStyles[borderOrdinal];

        // Do modify the border to avoid overriding existing border attributes.
        final LineStyle modifiedBorder = CellHandler.getModifiedLineStyle(adjacentCellModel, newSetting);
        mLineStyles[borderOrdinal] = modifiedBorder;
    }

    @Override
    public void afterSelection() throws OperationFailedException {

        // flush out unsaved style changes
        if (mLineStyles != null) {
            mModifiedAdjacentBorders.put(mLastCell, mLineStyles);
            mLastCell = null;
            mLineStyles = null;
        }

        // store all style change operations
        for (Map.Entry<Cell, LineStyle[]> e : mModifiedAdjacentBorders.entrySet()) {
            Cell cell = e.getKey();
            LineStyle[] oldBorders = e.getValue();

            Borders newBorders =
                    new Borders(oldBorders[0], oldBorders[1], oldBorders[2], oldBorders[3]);
            Operation op = cell.changeStyleProperty(mTreePosition, null, BackgroundBorderProperties.BORDER, newBorders);
            mComplexOperation.addOperation(op);
        }
    }
}
