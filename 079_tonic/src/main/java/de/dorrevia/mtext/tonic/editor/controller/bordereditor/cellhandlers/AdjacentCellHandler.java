package de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.Border;

/**
 * Callback for handling borders on outer region cells around the selection region.
 */
public interface AdjacentCellHandler
{

    /**
     * The defaults do nothing, so implementations override only the callbacks they need.
     */
    default void handle(Cell mainCell, Cell adjacentCell, Border borderPosition, LineStyle desiredStyle) {}

    default void afterSelection() throws OperationFailedException {}

    /**
     * Resets the facing border of adjacent cells that have local borders to the main cell's default border.
     */
    class AdjacentCellBorderRemover extends AdjacentBorderAplicator
    {
        public AdjacentCellBorderRemover(ComplexOperation complexOperation, TreePosition treePosition) {
            super(complexOperation, treePosition);
        }

        @Override
        public void handle(Cell mainCell, Cell adjacentCell, Border borderPosition, LineStyle desiredStyle) {

            Borders adjacentBorders = adjacentCell.getStyle()
                    .getLocalProperty(BackgroundBorderProperties.BORDER);
            // Only adjacent cells with a local border are touched. The first call builds the array
            // from the cell's resolved border; later calls for that cell reuse it.
            if (adjacentBorders != null) {
                mLastCell = adjacentCell;
                mLineStyles = mModifiedAdjacentBorders.get(mLastCell);
                if (mLineStyles == null) {
                    mLineStyles = CellHandler.bordersToLineStyles(mLastCell.getStyle().getBorder());
                    mModifiedAdjacentBorders.put(mLastCell, mLineStyles);
                }

                CellStyle mainCellStyle = mainCell.getStyle();
                Borders defaultStyle = getCellDefaultStyle(mainCellStyle);
                // The facing side takes the value the main cell's matching side would have without
                // its local border.
                LineStyle previousStyle = borderPosition.corresponding().apply(defaultStyle);
                int oneBasedIndex = borderPosition.getOpositeOrdinal();
                mLineStyles[oneBasedIndex] = previousStyle;
            }
        }

        /**
         * Finds the border the cell would have without its local property by clearing that
         * property on the live style for a moment. The local value is set back before returning,
         * so the clear and the restore must stay paired.
         */
        private static Borders getCellDefaultStyle(final CellStyle cellStyle) {
            final Borders lBorders = cellStyle.getLocalProperty(BackgroundBorderProperties.BORDER);
            cellStyle.clearProperty(BackgroundBorderProperties.BORDER);
            final Borders defaultStyle = cellStyle.getBorder();
            cellStyle.setProperty(BackgroundBorderProperties.BORDER, lBorders);
            return defaultStyle;
        }

    }
}
