/*
 * Builds the page-break actions for one table row, either reformatting the whole row in one piece
 * or splitting it cell by cell. perform pushes onto a stack, so it pushes in reverse order: first
 * the row's END action, then the columns from last to first, then the row's START action. When the
 * stack is popped, START runs first, then the columns from left to right, then END. A column still
 * covered by a rowspan from an earlier row reopens that cell through its rowspan formatter. Any
 * other column performs the matching cell break info, taken from the inner element stack.
 */
package de.dorrevia.mtext.tonic.format.action.alternative;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatter;
import de.dorrevia.mtext.tonic.format.PartialFormatterCell;
import de.dorrevia.mtext.tonic.format.PartialFormatterRow;
import de.dorrevia.mtext.tonic.format.PartialFormatterRowspanCell;
import de.dorrevia.mtext.tonic.format.PartialFormatterTable;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.PropertyAwareDelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.ViewFactory;

import java.util.Map;
import java.util.Stack;

/**
 * AlternativeBreakInfo for rows.
 *
 * Supports rowspan.
 */
public class AlternativeBreakInfoRow extends AbstractAlternativeBreakInfoContainer {
    /**
     * Rowspan state of the cells of this row; may be null.
     */
    private final RowspanBreakInfo mRowspanBreak;

    /**
     * Whether this row starts a table.
     */
    private boolean mTableStart;

    /**
     * rowspanBreak may be null; hasRowspan() then reports no rowspan, and perform() treats every
     * column as having no active rowspan.
     */
    public AlternativeBreakInfoRow(Row row, boolean keepTogether, boolean keepWithPrevious, PartialFormatterRow partialFormatter, RowspanBreakInfo rowspanBreak) {
        super(row, keepTogether, keepWithPrevious, partialFormatter);
        // May be null. hasRowspan() then reports false, and perform() gives every column a rowspan
        // value of 0.
        mRowspanBreak = rowspanBreak;
    }

    /**
     * A row always counts as a single item.
     */
    @Override
    public int getAvailableItemsAmount() {
        return 1;
    }

    /**
     * The cells of a row are laid out horizontally.
     */
    @Override
    protected boolean isVerticalFlowDirection() {
        return false;
    }

    /**
     * Also read by ReformatRowAction.isTableStart().
     */
    public boolean isTableStart() {
        return mTableStart;
    }

    public void setTableStart(boolean tableStart) {
        mTableStart = tableStart;
    }

    @Override
    public boolean isKeepWithPrevious() {
        // keep-with-previous only takes effect when the row will not be split anyway, so a plain
        // keepWithPrevious flag on a splittable row yields false.
        return mKeepWithPrevious && checkWillKeepTogether();
    }

    /**
     * True if the row must not be split: it is kept together, more than one item is requested,
     * a rowspan is active or one of its cells keeps together.
     */
    @Override
    public boolean checkWillKeepTogether() {
        if (mKeepTogether) {
            return true;
        }
        // A request for more than one item cannot be met by a row, because a row only ever reports
        // one available item.
        if (mRequestedItemsAmount > 1) {
            return true;
        }
        if (hasRowspan()) {
            // rows with active rowspans are not broken
            return true;
        }

        // Any single cell that must stay together forces the whole row to stay together, since its
        // cells share one line of the layout.
        final int size = getInnerElementsAmount();

        for (int i = 0; i < size; i++) {
            final AlternativeBreakInfo cellInfo = getAlternativeElementAt(i);
            if (cellInfo.checkWillKeepTogether()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void perform(final TonicFormatter formatter, final ViewFactory viewFactory, final Stack<DelayedAction> targetActions) {
        // Keeping together discards the partial content and defers the complete row to a single
        // reformat action instead of per-cell breaks.
        if (checkWillKeepTogether()) {
            clearContent();
            targetActions.push(wrap(new ReformatRowAction()));
            return;
        }

        if (getInnerElementsAmount() == 0) {
            // Pushed first so that it is popped last: it closes the row after its START action,
            // which gets the break user data.
            targetActions.push(new SimpleDelayedAction<>(getElement(), null, SimpleDelayedAction.VisitType.END, getBreakInstancePath()));
            final Map userData = createElementBreakUserData();
            targetActions.push(new SimpleDelayedAction<>(getElement(), userData, SimpleDelayedAction.VisitType.START, getBreakInstancePath()));
        } else {
            targetActions.push(new SimpleDelayedAction<>(getElement(), null, SimpleDelayedAction.VisitType.END, getBreakInstancePath()));

            final PartialFormatterRow rowFormatter = getRowFormatter();

            // Runs right to left so that, once popped from the stack, the column actions replay
            // from left to right.
            for (int i = rowFormatter.getColumnCount() - 1; i >= 0; i--) {
                // Assumes the rowspan array has at least getColumnCount() entries, otherwise
                // indexing fails.
                final int rowspanValue = mRowspanBreak == null ? 0 : mRowspanBreak.getRowspanValue(i);
                if (rowspanValue > 0) {
                    final PartialFormatterRowspanCell rowspanFormatter = mRowspanBreak.getRowspanFormatter(i);
                    // The rowspan cell's break user data is prepared and refreshed before its
                    // delayed actions are copied, so the copied actions carry the current state.
                    rowspanFormatter.prepareCellBreakUserData(null);
                    rowspanFormatter.updateCellBreakUserData();
                    addDelayedBreakActions(targetActions, rowspanFormatter.getCellDelayedActions(false));
                } else {
                    // Guards the peek once every cell info has been consumed, while columns still
                    // remain to be visited.
                    if (getInnerElementsAmount() > 0) {
                        final AlternativeBreakInfoCell cellInfo = (AlternativeBreakInfoCell) peekInnerElement();
                        final PartialFormatterCell cellFormatter = cellInfo.getCellFormatter();
                        // Cell infos whose column does not match stay on the stack for a lower
                        // column. Columns without a cell, or covered by a rowspan, are skipped
                        // this way.
                        if (cellFormatter.getCellIndex() == i) {
                            // only the cell at this column is performed
                            popInnerElement();
                            cellInfo.perform(formatter, viewFactory, targetActions);
                        }
                    }
                }
            }

            // START is pushed after all column actions, so it is popped first and opens the row
            // before its cells.
            final Map userData = createElementBreakUserData();
            targetActions.push(new SimpleDelayedAction<>(getElement(), userData, SimpleDelayedAction.VisitType.START, getBreakInstancePath()));

            // Called only once all actions are queued, and only on the branch with inner elements;
            // an empty row skips both updates.
            updateFormatterViewBasedOnBoxContentSize();
            postRemovalFormatterUpdate();
        }
    }

    private void addDelayedBreakActions(Stack<DelayedAction> targetActions, Stack<DelayedAction> rowspanCellActions) {
        if (rowspanCellActions != null) {
            // Iterating a Stack runs from bottom to top, and add appends to the top, so the
            // rowspan cell's actions keep their relative order on the target stack.
            for (DelayedAction action : rowspanCellActions) {
                targetActions.add(action);
            }
        }
    }

    private PartialFormatterRow getRowFormatter() {
        return (PartialFormatterRow) mFormatter;
    }

    /**
     * True as soon as any column has a positive rowspan value. It is false for a null info or an
     * empty array.
     */
    private boolean hasRowspan() {
        if (mRowspanBreak != null) {
            for (int i = 0; i < mRowspanBreak.mRowspans.length; i++) {
                if (mRowspanBreak.mRowspans[i] > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Data holder for rowspan break infos.
     */
    public static class RowspanBreakInfo {
        // the PartialFormatterRowspanCell references are needed to reopen the rowspan cells

        /**
         * Rowspan values per column.
         */
        private final int[] mRowspans;

        /**
         * The PartialFormatterRowspanCell instances for each column.
         *
         * Elements at the same position in mRowspans correspond to this field.
         */
        private final PartialFormatterRowspanCell[] mRowspanFormatters;

        /**
         * Both arrays are indexed by column and read in parallel. rowspanFormatters may be null,
         * but then getRowspanFormatter returns null for every column.
         */
        public RowspanBreakInfo(int[] rowspans, PartialFormatterRowspanCell[] rowspanFormatters) {
            mRowspans = rowspans;
            mRowspanFormatters = rowspanFormatters;
        }

        private int getRowspanValue(int columnIndex) {
            return mRowspans[columnIndex];
        }

        private PartialFormatterRowspanCell getRowspanFormatter(int columnIndex) {
            return mRowspanFormatters == null ? null : mRowspanFormatters[columnIndex];
        }
    }

    public class ReformatRowAction implements PropertyAwareDelayedAction {
        /**
         * Revisits the whole row through the formatter's DOM visitor with page breaks disabled, so
         * the row is laid out unsplit.
         */
        @Override
        public void run(final TonicFormatter currentFormatter,  final BreakContainerOptions containerOptions, final Stack<DelayedAction> targetActions) throws DOMVisitorException {
            currentFormatter.setAllowPageBreak(false);
            try {
                getElement().accept(currentFormatter.getDomVisitor(), BreakContainerOptions.toFormatterData(null, containerOptions));
            } finally {
                // Re-enabled in finally so a DOMVisitorException from the visit does not leave
                // page breaks disabled for later content.
                currentFormatter.setAllowPageBreak(true);
            }
        }

        @Override
        public boolean hasBreakRestriction() {
            // Restricted when the row keeps with the previous row (which requires keep-together)
            // or has its own keep-together flag.
            return isKeepWithPrevious() || isKeepTogether();
        }

        @Override
        public Element getTargetElement() {
            return getElement();
        }

        public boolean isTableStart() {
            return mTableStart;
        }

        /**
         * Searching starts at the parent of this row's formatter and climbs the chain. It returns
         * the first PartialFormatterTable found, or null when the chain ends without one.
         */
        public PartialFormatterTable getTableFormater() {
            AbstractPartialFormatter f = getFormatter();
            while (f != null) {
                f = f.getParentFormatter();
                if (f instanceof PartialFormatterTable) {
                    return (PartialFormatterTable) f;
                }
            }

            return null;
        }
    }
}
