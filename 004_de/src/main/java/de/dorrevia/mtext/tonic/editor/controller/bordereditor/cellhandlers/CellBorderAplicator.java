/*
 * Gathers the border sides set for one table cell between beforeCell and afterCell, then merges
 * them into the cell's current border and adds a single border change operation for that cell. The
 * calls must arrive in order for each cell: beforeCell clears the collected sides, the handle
 * methods record them, and afterCell builds the operation.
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
 * Only the per-cell callbacks are overridden; handle and afterSelection keep the interface's no-op
 * defaults.
 */
public class CellBorderAplicator implements CellHandler {

    /**
     * Every cell change is added here, so one cell pass yields at most one operation in this
     * combined operation.
     */
    private final ComplexOperation mComplexOperation;

    /**
     * Holds only the sides set for the cell being processed; if a side is set twice, the later
     * value replaces the earlier one.
     */
    private EnumMap<Border, LineStyle> mNewBorders = new EnumMap<>(Border.class);

    private TreePosition mTreePosition;

    public CellBorderAplicator(ComplexOperation complexOperation, TreePosition treePosition) {
        this.mTreePosition = treePosition;
        this.mComplexOperation = complexOperation;
    }

    /**
     * Clearing here stops sides from a previous cell from leaking into this one, even if that
     * cell's afterCell was never called.
     */
    @Override
    public void beforeCell(Cell cell) {
        mNewBorders.clear();
    }

    /**
     * Stores the value as given, even null, and the key's presence alone marks the side as
     * handled.
     */
    @Override
    public void handleLeft(Cell cell, LineStyle newLeftLineStyle) {

        mNewBorders.put(Border.LEFT, newLeftLineStyle);
    }

    @Override
    public void handleTop(Cell cell, LineStyle newTopLineStyle) {

        mNewBorders.put(Border.TOP, newTopLineStyle);
    }

    @Override
    public void handleRight(Cell cell, LineStyle newRightLineStyle) {

        mNewBorders.put(Border.RIGHT, newRightLineStyle);
    }

    @Override
    public void handleBottom(Cell cell, LineStyle newBottomLineStyle) {

        mNewBorders.put(Border.BOTTOM, newBottomLineStyle);
    }

    @Override
    public void afterCell(Cell cell) throws OperationFailedException {

        // A cell with no handled side adds no operation.
        if (!mNewBorders.isEmpty()) {

            // modify the previous border attributes
            Borders oldBorders = cell.getStyle().getBorder();

            // The starting point is the cell's resolved border as returned by getBorder; a null
            // Borders gives null on every side.
            LineStyle newLeftLineStyle = oldBorders != null ? oldBorders.getLeft() : null;
            LineStyle newTopLineStyle = oldBorders != null ? oldBorders.getTop() : null;
            LineStyle newRightLineStyle = oldBorders != null ? oldBorders.getRight() : null;
            LineStyle newBottomLineStyle = oldBorders != null ? oldBorders.getBottom() : null;

            // Only handled sides are merged component by component; unhandled sides keep their old
            // LineStyle as it was, which may be null.
            if (mNewBorders.containsKey(Border.LEFT)) {
                newLeftLineStyle = CellHandler.getModifiedLineStyle(newLeftLineStyle, mNewBorders.get(Border.LEFT));
            }
            if (mNewBorders.containsKey(Border.TOP)) {
                newTopLineStyle = CellHandler.getModifiedLineStyle(newTopLineStyle, mNewBorders.get(Border.TOP));
            }
            if (mNewBorders.containsKey(Border.RIGHT)) {
                newRightLineStyle = CellHandler.getModifiedLineStyle(newRightLineStyle, mNewBorders.get(Border.RIGHT));
            }
            if (mNewBorders.containsKey(Border.BOTTOM)) {
                newBottomLineStyle = CellHandler.getModifiedLineStyle(newBottomLineStyle, mNewBorders.get(Border.BOTTOM));
            }

            Borders newBorders = new Borders(newLeftLineStyle, newTopLineStyle, newRightLineStyle, newBottomLineStyle);
            // The whole Borders value is replaced as one property, so sides that were not handled
            // are still written explicitly from their old values.
            Operation op = cell.changeStyleProperty(mTreePosition, null, BackgroundBorderProperties.BORDER, newBorders);
            mComplexOperation.addOperation(op);

            // delete collected borders for this command
            mNewBorders.clear();
        }
    }
}
