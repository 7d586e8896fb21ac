/*
 * Handles a table row at a page or container break by choosing between moving the whole row and
 * splitting it cell by cell. perform may clear the row and queue a ReformatRowAction that lays it
 * out again with page breaks disabled. Otherwise it pushes a row END action, then the delayed
 * actions of each cell or rowspan cell from the last column to the first, and finally a row START
 * action on top. checkWillKeepTogether drives that choice and also feeds isKeepWithPrevious.
 * RowspanBreakInfo carries per-column rowspan counts and formatters supplied by the caller.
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

public class AlternativeBreakInfoRow extends AbstractAlternativeBreakInfoContainer
{
    /**
     * Per-column rowspan state; may be null, in which case no column is treated as a rowspan
     * column.
     */
    private final RowspanBreakInfo mRowspanBreak;
    /**
     * Only stored and read back, by isTableStart and by ReformatRowAction.
     */
    private boolean mTableStart;

    public AlternativeBreakInfoRow(Row container, boolean keepTogether, boolean keepWithPrevious,
                                    PartialFormatterRow formatter, RowspanBreakInfo br)
    {
        super(container, keepTogether, keepWithPrevious, formatter);
        mRowspanBreak = br;
    }

    @Override
    public int getAvailableItemsAmount()
    {
        // A row counts as a single item for the break decision.
        return 1;
    }

    @Override
    protected boolean isVerticalFlowDirection()
    {
        // Cells sit side by side, so the row is not a vertical flow.
        return false;
    }

    public boolean isTableStart()
    {
        return mTableStart;
    }

    public void setTableStart(boolean tableStart)
    {
        mTableStart = tableStart;
    }

    /**
     *
     * @return true if row shall be kept together and if KEEP_WITH_PREVIOUS is set
     */
    @Override
    public boolean isKeepWithPrevious()
    {
        return mKeepWithPrevious && checkWillKeepTogether();
    }

    @Override
    public boolean checkWillKeepTogether()
    {
        // The row moves as a whole if it is keep-together, if more than its single item is
        // requested, if any column has an active rowspan, or if any inner cell alternative keeps
        // together.
        if (mKeepTogether)
            return true;
        if (mRequestedItemsAmount > 1)
            return true;
        if (hasRowspan())
            return true;

        // else iterate all elements to find if any of them is marked accordingly
        int size = getInnerElementsAmount();
        for (int i = 0; i < size; ++i)
        {
            AlternativeBreakInfo alternatives = getAlternativeElementAt(i);
            if (alternatives.checkWillKeepTogether())
                return true;
        }

        return false;
    }

    @Override
    public void perform(TonicFormatter formatter, ViewFactory factory, Stack<DelayedAction> actions)
    {
        // Clearing the content first lets ReformatRowAction lay the row out again from scratch.
        if (checkWillKeepTogether())
        {
            clearContent();
            actions.push(wrap(new ReformatRowAction()));
        }
        else if (getInnerElementsAmount() == 0)
        {
            // With no inner elements the row is still split: END is pushed first, so the START
            // action carrying the break user data sits above it.
            actions.push(new SimpleDelayedAction<>(getElement(), null, SimpleDelayedAction.VisitType.END,
                                                     getBreakInstancePath()));
            Map breakData = createElementBreakUserData();
            actions.push(new SimpleDelayedAction<>(getElement(), breakData, SimpleDelayedAction.VisitType.START,
                                                     getBreakInstancePath()));
        }
        else
        {
            actions.push(new SimpleDelayedAction<>(getElement(), null, SimpleDelayedAction.VisitType.END,
                                                     getBreakInstancePath())); // Row end needed!
            // cells are handled from the last column to the first, rowspan cells through their own formatter
            for (int i = getRowFormatter().getColumnCount() - 1; i >= 0; --i)
            {
                // Columns with an active rowspan are handled by their rowspan formatter, whose
                // break user data is prepared and updated before its delayed actions are appended;
                // mRowspans must cover every column index.
                if (mRowspanBreak != null && mRowspanBreak.getRowspanValue(i) > 0)
                {
                    PartialFormatterRowspanCell rowspanCell = mRowspanBreak.getRowspanFormatter(i);
                    rowspanCell.prepareCellBreakUserData(null);
                    rowspanCell.updateCellBreakUserData();
                    addDelayedBreakActions(actions, rowspanCell.getCellDelayedActions(false));
                }
                else if (getInnerElementsAmount() > 0)
                {
                    // Inner elements are expected to be cell alternatives. The top one is consumed
                    // only when its cell index matches the current column, so a column without a
                    // break entry leaves it for a lower column.
                    AlternativeBreakInfoCell rebreakInfo = (AlternativeBreakInfoCell) peekInnerElement();
                    PartialFormatterCell cellFormatter = rebreakInfo.getCellFormatter();
                    // Cell must be managed in right order
                    if (cellFormatter.getCellIndex() == i)
                    {
                        popInnerElement();
                        // The cell pushes its own actions onto the same stack, between row END and
                        // row START.
                        rebreakInfo.perform(formatter, factory, actions);
                    }
                }
            }

            Map breakData = createElementBreakUserData();
            actions.push(new SimpleDelayedAction<>(getElement(), breakData, SimpleDelayedAction.VisitType.START,
                                                      getBreakInstancePath()));
            updateFormatterViewBasedOnBoxContentSize();
            postRemovalFormatterUpdate();
        }
    }

    private void addDelayedBreakActions(Stack<DelayedAction> target, Stack<DelayedAction> actions)
    {
        if (actions != null)
        {
            // Iterating a Stack runs from bottom to top, so the appended actions keep their
            // relative order; a null stack adds nothing.
            for (DelayedAction delayedAction : actions)
            {
                target.add(delayedAction);
            }
        }
    }

    /**
     * Delayed action that revisits the whole row element with the break options as formatter data,
     * so the row is laid out again in one piece.
     */
    public class ReformatRowAction implements PropertyAwareDelayedAction
    {
        @Override
        public void run(TonicFormatter formatter, BreakContainerOptions breakOptions,
                           Stack<DelayedAction> actions) throws DOMVisitorException
        {
            // Page breaks are disabled during the visit so the row cannot split again.
            formatter.setAllowPageBreak(false);
            try
            {
                Map data = BreakContainerOptions.toFormatterData(null, breakOptions);
                getElement().accept(formatter.getDomVisitor(), data);
            }
            finally
            {
                // Restored in finally so page breaks are allowed again even if the visit throws.
                formatter.setAllowPageBreak(true);
            }
        }

        @Override
        public boolean hasBreakRestriction()
        {
            return isKeepWithPrevious() || isKeepTogether();
        }

        @Override
        public Element getTargetElement()
        {
            return AlternativeBreakInfoRow.this.getElement();
        }

        public boolean isTableStart()
        {
            return mTableStart;
        }

        public PartialFormatterTable getTableFormater()
        {
            // Starts from this row's formatter but tests only its ancestors, returning the nearest
            // PartialFormatterTable, or null when the chain ends without one.
            AbstractPartialFormatter formatter = getFormatter();
            while (formatter != null)
            {
                formatter = formatter.getParentFormatter();
                if (formatter instanceof PartialFormatterTable)
                {
                    return (PartialFormatterTable)formatter;
                }
            }
            return null;
        }
    }

    private PartialFormatterRow getRowFormatter()
    {
        return (PartialFormatterRow)mFormatter;
    }

    private boolean hasRowspan()
    {
        // True when any column still has a positive rowspan count.
        if (mRowspanBreak != null)
        {
            for (int i = 0; i < mRowspanBreak.mRowspans.length; ++i)
            {
                if (mRowspanBreak.mRowspans[i] > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Per-column rowspan data from the caller; both arrays are indexed by column and kept as
     * given.
     */
    public static class RowspanBreakInfo
    {
        private final int[] mRowspans;
        private final PartialFormatterRowspanCell[] mRowspanFormatters;

        public RowspanBreakInfo(int[] rowspans, PartialFormatterRowspanCell[] rowspanFormatters)
        {
            mRowspans = rowspans;
            mRowspanFormatters = rowspanFormatters;
        }

        private int getRowspanValue(int index)
        {
            return mRowspans[index];
        }

        private PartialFormatterRowspanCell getRowspanFormatter(int index)
        {
            // The formatter array may be null; then no formatter is returned for any column.
            return mRowspanFormatters == null ? null : mRowspanFormatters[index];
        }
    }
}
