/*
 * Defines the callbacks a table border processor invokes for selected cells, all as no-op defaults
 * so that an implementation overrides only the steps it needs. The shown implementations expect
 * beforeCell, then any of the side handlers, then afterCell for each cell, followed by one
 * afterSelection at the end. The static helpers merge line styles component by component and
 * convert Borders to an array in left, top, right, bottom order, which other handlers index into.
 * CellBorderStyleRemover does all of its work in beforeCell by replacing the cell's style with one
 * that has its border properties removed.
 */
package de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.CellProcessor;

import java.util.function.Function;

/**
 * A callback interface for table processors in which cells are covered by the current selection.
 */
public interface CellHandler {

    /**
     * A null new style counts as "set nothing", so the result is a copy of the old style's
     * components, or a LineStyle with all components null if both are null; it never returns null.
     */
    static LineStyle getModifiedLineStyle(LineStyle oldLineStyle, LineStyle newLineStyle) {

        return CellHandler.getModifiedLineStyles(
                oldLineStyle,
                newLineStyle != null ? newLineStyle.getWidth() : null,
                newLineStyle != null ? newLineStyle.getStyle() : null,
                newLineStyle != null ? newLineStyle.getColor() : null);
    }

    static LineStyle getModifiedLineStyles(LineStyle oldLineStyle,
                                   UnitValue width, LineType style, Color color) {
        // Each component is chosen separately. With an old style that is 1pt wide and a new width
        // of 2pt, where style and colour are null, the result is 2pt with the old line type and
        // colour.
        return new LineStyle(width != null ? width : (oldLineStyle != null ? oldLineStyle.getWidth() : null),
                style != null ? style : (oldLineStyle != null ? oldLineStyle.getStyle() : null),
                color != null ? color : (oldLineStyle != null ? oldLineStyle.getColor() : null));
    }

    /**
     * Index order is 0 left, 1 top, 2 right, 3 bottom, and borders must not be null because it is
     * dereferenced directly.
     */
    static LineStyle[] bordersToLineStyles(Borders borders){

        return new LineStyle[]{borders.getLeft(), borders.getTop(), borders.getRight(), borders.getBottom()};
    }

    /**
     * Takes a single table cell and handles the defined border design attributes.
     *
     * @param cell   the table cell.
     * @param lineStyle the settings to apply
     * @param getter property getter for assuring same border collapsing
     */
    default void handle(Cell cell, LineStyle lineStyle, Function<Borders, LineStyle > getter){
    }

    /**
     * Called before any side handler for a cell; implementations that collect per-cell state reset
     * it here.
     */
    default void beforeCell(Cell cell) {
    }

    default void handleTop(Cell cell, LineStyle newTopLineStyle) {
    }

    default void handleBottom(Cell cell, LineStyle newBottomLineStyle) {
    }

    default void handleLeft(Cell cell, LineStyle newLeftLineStyle) {
    }

    default void handleRight(Cell cell, LineStyle newRightLineStyle) {
    }

    /**
     * Called once the side handlers for a cell are done; this is where a collecting implementation
     * turns the gathered sides into an operation.
     */
    default void afterCell(Cell actualCell) throws OperationFailedException {
    }

    /**
     * Called once after all cells, for handlers that buffer changes across several cells before
     * adding operations.
     */
    default void afterSelection() throws OperationFailedException {
    }


    /**
     * Adds one style-replacing operation for every cell it visits, whether or not that cell had
     * border properties.
     */
    class CellBorderStyleRemover implements CellHandler {
        private final ComplexOperation mCellResetOperation;
        private final TreePosition mTreePosition;

        public CellBorderStyleRemover(ComplexOperation cellResetOperation, TreePosition treePosition) {
            mCellResetOperation = cellResetOperation;
            mTreePosition = treePosition;
        }

        @Override
        public void beforeCell(Cell cell) {

            CellStyle oldCellStyle = (CellStyle) cell.getStyle();
            // The clone is passed to removeBorderProperties, so the cell's own style object is not
            // handed to it.
            CellStyle cellStyle = (CellStyle) oldCellStyle.clone();
            cellStyle = CellProcessor.removeBorderProperties(cellStyle);
            // The whole style is replaced through changeStyle rather than a single property, and
            // the operation is collected in the reset operation passed to the constructor.
            Operation op = cell.changeStyle(mTreePosition, cellStyle);
            mCellResetOperation.addOperation(op);
        }
    }
}
