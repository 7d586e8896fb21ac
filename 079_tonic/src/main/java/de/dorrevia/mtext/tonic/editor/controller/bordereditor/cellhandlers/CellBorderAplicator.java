/*
 * Merges the border sides reported for each selected cell into that cell's current borders and
 * queues one style change per cell on a shared ComplexOperation. beforeCell clears mNewBorders,
 * the handle calls record sides, and afterCell builds the operation from what was recorded. These
 * three must come in that order for each cell.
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

import java.util.EnumMap;

/**
 * Sets the specified border on all cells of selection.
 */
public class CellBorderAplicator implements CellHandler
{
    private final ComplexOperation mComplexOperation;
    /**
     * Reused across cells; it holds only the sides reported for the current cell.
     */
    private EnumMap<Border, LineStyle> mNewBorders = new EnumMap<>(Border.class);
    private TreePosition mTreePosition;

    public CellBorderAplicator(ComplexOperation complexOperation, TreePosition treePosition)
    {
        mTreePosition = treePosition;
        mComplexOperation = complexOperation;
    }

    @Override
    public void beforeCell(Cell cell) {
        mNewBorders.clear();
    }

    @Override
    public void handleLeft(Cell cell, LineStyle lineStyle) {
        mNewBorders.put(Border.LEFT, lineStyle);
    }

    @Override
    public void handleTop(Cell cell, LineStyle lineStyle) {
        mNewBorders.put(Border.TOP, lineStyle);
    }

    @Override
    public void handleRight(Cell cell, LineStyle lineStyle) {
        mNewBorders.put(Border.RIGHT, lineStyle);
    }

    @Override
    public void handleBottom(Cell cell, LineStyle lineStyle) {
        mNewBorders.put(Border.BOTTOM, lineStyle);
    }

    @Override
    public void afterCell(Cell cell) throws OperationFailedException {
        // A cell with no reported side gets no operation.
        if(!mNewBorders.isEmpty()){

            // The resolved border is the base, and sides that were not reported keep this value
            // unchanged.
            Borders border = cell.getStyle().getBorder();
            LineStyle top = border != null ? border.getTop() : null;
            LineStyle left = border != null ? border.getLeft() : null;
            LineStyle right = border != null ? border.getRight() : null;
            LineStyle bottom = border != null ? border.getBottom() : null;

            if(mNewBorders.containsKey(Border.LEFT)){
                // Only components set in the new style replace the old ones. An old left of width
                // 1, solid, black and a new left with only a red color give width 1, solid, red. A
                // side recorded as null yields a copy of the old side.
                left = CellHandler.getModifiedLineStyle(left, mNewBorders.get(Border.LEFT));
            }
            if(mNewBorders.containsKey(Border.TOP)){
                top = CellHandler.getModifiedLineStyle(top, mNewBorders.get(Border.TOP));
            }
            if(mNewBorders.containsKey(Border.RIGHT)){
                right = CellHandler.getModifiedLineStyle(right, mNewBorders.get(Border.RIGHT));
            }
            if(mNewBorders.containsKey(Border.BOTTOM)){
                bottom = CellHandler.getModifiedLineStyle(bottom, mNewBorders.get(Border.BOTTOM));
            }

            Borders mergedBorder = new Borders(left, top, right, bottom);

            Operation changeStyleOperation = cell.changeStyleProperty(mTreePosition, null, BackgroundBorderProperties.BORDER,
                    mergedBorder);

            mComplexOperation.addOperation(changeStyleOperation);
            // Also cleared here, so a second afterCell without a new beforeCell adds nothing.
            mNewBorders.clear();
        }
    }
}
