/*
 * Defines per-cell and end-of-selection callbacks, each defaulting to a no-op so an implementation
 * overrides only what it needs, plus static helpers for merging line styles. The nested remover
 * queues, for each cell, a style change that replaces the cell's style with a copy lacking border
 * properties. The helpers are shared by the border appliers, which keep sides in left, top, right,
 * bottom order.
 */
package de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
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
 * Selection cell callback for applying style updates.
 */
public interface CellHandler
{
    default void beforeCell(Cell cell) {}

    default void handle(Cell cell, LineStyle borderStyle,
                        Function<Borders, LineStyle> borderStyleAccessor) {}

    default void handleLeft(Cell cell, LineStyle leftLineStyle){}

    default void handleTop(Cell cell, LineStyle topLineStyle){}

    default void handleRight(Cell cell, LineStyle rightLineStyle){}

    default void handleBottom(Cell cell, LineStyle bottomLineStyle){}

    default void afterCell(Cell cell) throws OperationFailedException {}

    default void afterSelection() throws OperationFailedException {}

    /**
     * Removes borders info from selection cells.
     */
    class CellBorderStyleRemover implements CellHandler
    {
        private final ComplexOperation mCellResetOperation;
        private final TreePosition mTreePosition;

        public CellBorderStyleRemover(ComplexOperation cellResetOperation, TreePosition treePosition) {
            mCellResetOperation = cellResetOperation;
            mTreePosition = treePosition;
        }

        /**
         * Works on a clone, so it is the clone and not the cell's own style object that goes to
         * removeBorderProperties. The change is only queued on mCellResetOperation.
         */
        @Override
        public void beforeCell(Cell cell) {
            CellStyle originalCellStyle = cell.getStyle();
            CellStyle clonedCellStyle = (CellStyle) originalCellStyle.clone();
            CellStyle cellStyleWithoutBorder = CellProcessor.removeBorderProperties(clonedCellStyle);
            mCellResetOperation.addOperation(cell.changeStyle(mTreePosition, cellStyleWithoutBorder));
        }

    }

    /**
     * A null changeStyle passes three nulls on, so the result is a new LineStyle copying
     * lineStyle's components.
     */
    static LineStyle getModifiedLineStyle(LineStyle lineStyle, LineStyle changeStyle) {
        return getModifiedLineStyles(lineStyle, changeStyle != null ? changeStyle.getWidth() : null,
                changeStyle != null ? changeStyle.getStyle() : null, changeStyle != null ? changeStyle.getColor()
                        : null);
    }

    /**
     * Each component comes from the override when it is non-null, otherwise from lineStyle,
     * otherwise null. Example: a base of width 2, dotted, blue with only style solid given yields
     * width 2, solid, blue. A new LineStyle is returned even when both inputs are null.
     */
    static LineStyle getModifiedLineStyles(LineStyle lineStyle, UnitValue width, LineType style, Color color) {
        return new LineStyle(width != null ? width : lineStyle != null ? lineStyle.getWidth() : null,
                style != null ? style : lineStyle != null ? lineStyle.getStyle() : null,
                color != null ? color : lineStyle != null ? lineStyle.getColor() : null);

    }

    /**
     * The order left, top, right, bottom matches the slot order of the adjacent border arrays, and
     * borders must not be null.
     */
    static LineStyle[] bordersToLineStyles(final Borders borders) {
        return new LineStyle[] { borders.getLeft(), borders.getTop(), borders.getRight(), borders.getBottom() };
    }
}
