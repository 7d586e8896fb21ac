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
 * All methods default to no-ops, so an implementation only overrides the steps it needs.
 */
public interface AdjacentCellHandler {

    default void handle(Cell actualCell, Cell adjacentCell, Border border, LineStyle newSetting){}

    default void afterSelection() throws OperationFailedException {
    }

    class AdjacentCellBorderRemover extends AdjacentBorderAplicator {
        public AdjacentCellBorderRemover(ComplexOperation complexOperation, TreePosition treePosition) {
            super(complexOperation, treePosition);
        }

        /**
         * Only neighbours with a local border are touched. The first call for a neighbour builds
         * and stores its array from its resolved border, and later calls reuse it. Each call then
         * sets the side facing the actual cell to that cell's border as it resolves without its
         * local setting.
         */
        @Override
        public void handle(Cell actualCell, Cell adjacentCell, Border border, LineStyle newSetting) {
            Borders localBorders = ((CellStyle) adjacentCell.getStyle()) .getLocalProperty(BackgroundBorderProperties.BORDER);

            if (localBorders != null) {

                mLastCell = adjacentCell;
                mLineStyles = mModifiedAdjacentBorders.get(mLastCell);
                if (mLineStyles == null) {
                    mLineStyles = CellHandler.bordersToLineStyles(mLastCell.getStyle().getBorder());
                    mModifiedAdjacentBorders.put(mLastCell, mLineStyles);
                }
                CellStyle actualCellStyle = actualCell.getStyle();

                // restore the previous settings of the modified cell
                Borders originalBorders = getCellDefaultStyle(actualCellStyle);
                final LineStyle borderSetting = (LineStyle) border.corresponding().apply(originalBorders);
                mLineStyles[border.getOpositeOrdinal()] = borderSetting;
            }
        }

        /**
         * Reads the border the cell would have without its local value: clear the local value,
         * read the resolved border, then write the local value back. The local value must be read
         * before clearing, and the style object itself is changed in between.
         */
        private static Borders getCellDefaultStyle(CellStyle actualCellStyle) {

            Borders localBorders = actualCellStyle.getLocalProperty(BackgroundBorderProperties.BORDER);
            actualCellStyle.clearProperty(BackgroundBorderProperties.BORDER);
            Borders originalBorders = actualCellStyle.getBorder();
            actualCellStyle.setProperty(BackgroundBorderProperties.BORDER, localBorders);
            return originalBorders;
        }
    }
}
