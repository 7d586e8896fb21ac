/*
 * Cell variant of the container break info: it always asks to stay with its predecessor, and it
 * refuses to count as kept together while it holds no inner alternatives.
 */
package de.dorrevia.mtext.tonic.format.action.alternative;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.format.AbstractContentElementPartialFormatter;
import de.dorrevia.mtext.tonic.format.PartialFormatterCell;

/**
 * Alternative break info for cells.
 */
public class AlternativeBreakInfoCell extends AbstractAlternativeBreakInfoContainer {

    public AlternativeBreakInfoCell(Cell container, boolean keepTogether,
                                    boolean keepWithPrevious, AbstractContentElementPartialFormatter formatter) {
        super(container, keepTogether, keepWithPrevious, formatter);
    }

    @Override
    public boolean isKeepWithPrevious() {
        // Replaces the parent's check of the flag and item counts, so the constructor's
        // keepWithPrevious argument does not change this result.
        return true;
    }

    public PartialFormatterCell getCellFormatter() {
        return (PartialFormatterCell) mFormatter;
    }

    @Override
    public boolean checkWillKeepTogether() {
        // a cell without inner elements is never kept together
        if (getInnerElementsAmount() == 0) {
            // This test runs before the parent's mKeepTogether check, so an empty cell returns
            // false even when built with keepTogether.
            return false;
        }
        return super.checkWillKeepTogether();
    }

}
