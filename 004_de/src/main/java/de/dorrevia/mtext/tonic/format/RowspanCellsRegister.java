package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfoRow;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * To handle rowspan when performing the layout pass, instances of this class must be stored for
 * each cell with rowspan.
 *
 */
public class RowspanCellsRegister
{
    /**
     * The number of last finished row formatters which are kept.
     */
    private final static int ROWS_STACK_AMOUNT = 2;

    /**
     * The amount of columns the {@link #mRowspans} instance reserves memory for. This is typically
     * the maximum of used columns inside the table.
     */
    private final int mColumnsCount;

    /**
     * For each column the remaining rowspan is saved. The indices in this array directly match the
     * cell indices of current row.
     */
    private final int[] mRowspans;

    /**
     * The cell formatters of all cells reaching into the current row, stored at their cell index.
     */
    private PartialFormatterRowspanCell[] mRowspanFormatters;

    /**
     * Two last rows are stored to access the last formatters at any time. See
     * {@link #ROWS_STACK_AMOUNT} for details.
     */
    private final PartialFormatterRow[] mLastRows;

    /**
     * Index of the most recently stored row formatter in {@link #mLastRows}.
     */
    private int mLastRowIndex;

    /**
     * Boolean flag if a row break is required because a rowspan cell with a break event ended in
     * the finished row.
     */
    private boolean mIsRequiredRowBreak;

    /**
     * The indices of cells whose actions were already stored for the current row break process.
     * May be empty when there was no break at all.
     */
    private List<Integer> mBrokenCellIndices;

    /**
     * Constructor for a new instance.
     *
     * @param columnsAmount The amount of columns used to allocate instances of the new object.
     */
    public RowspanCellsRegister(int columnsAmount)
    {
        mColumnsCount = columnsAmount;
        // Column indices passed in later must be below columnsAmount, or the array access fails.
        mRowspans = new int[columnsAmount];
        mLastRows = new PartialFormatterRow[ROWS_STACK_AMOUNT];
    }

    /**
     * Register rowspan cell for column.
     *
     * @param columnIndex the column index to store the remaining rowspan (zero based)
     * @param rowspanValue the rowspan value to set
     */
    public void registerRowspanCell(int columnIndex, int rowspanValue)
    {
        // Overwrites any remaining rowspan for the column. Counting is done by finishRow.
        mRowspans[columnIndex] = rowspanValue;
    }

    /**
     * Process a row end by decrement the remaining rowspan value of all columns.
     */
    public void finishRow()
    {
        for (int i = 0; i < mRowspans.length; i++)
        {
            // Values stop at zero. For example, a rowspan of 3 needs three finishRow calls before
            // isRowspanAvailable returns false.
            if (mRowspans[i] > 0)
            {
                mRowspans[i]--;
            }
        }
    }

    /**
     * Finish the table by removing the invalid remaining rowspan values of the last row.
     */
    public void finishTable()
    {
        // No rowspan cell was ever registered, so there is nothing to trim.
        if (mRowspanFormatters == null)
        {
            return;
        }

        boolean updateNeeded = false;

        for (PartialFormatterRowspanCell formatter : mRowspanFormatters)
        {
            if (formatter != null && formatter.removeRemainingRowspan())
            {
                updateNeeded = true;
            }
        }

        // Content size is only re-applied if at least one formatter actually dropped a remaining
        // rowspan.
        if (updateNeeded)
        {
            applyContentSizeToTheLastFormatter();
        }
    }

    /**
     * Get a boolean flag if a remaining rowspan value is available (greater than zero) for the
     * requested column.
     *
     * @param columnIndex the column index (zero based)
     * @return <code>true</code> if the remaining rowspan is available
     */
    public boolean isRowspanAvailable(int columnIndex)
    {
        if (mRowspans[columnIndex] > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Register the rowspan cell formatter at its cell index. A formatter previously registered
     * for the same cell index is replaced.
     *
     * @param cellFormatter The rowspan cell formatter
     */
    public void registerRowspanCell(PartialFormatterRowspanCell cellFormatter)
    {
        if (mRowspanFormatters == null)
        {
            // Created lazily, one slot per column, so the formatter's cell index must be below the
            // column count.
            mRowspanFormatters = new PartialFormatterRowspanCell[mColumnsCount];
        }

        mRowspanFormatters[cellFormatter.getCellIndex()] = cellFormatter;
    }

    /**
     * Increases the last row index by one and cares about repeating of the index.
     */
    private void incrementLastRowIndex()
    {
        // Ring of two slots: 0 -> 1 -> 0. The index always points at the most recently stored row.
        mLastRowIndex = (++mLastRowIndex) % ROWS_STACK_AMOUNT;
    }

    /**
     * Get the finished row formatter for the current index.
     *
     * @return The row formatter stored at the current index, may be <code>null</code>.
     */
    private PartialFormatterRow getRowFormatterByCurrentIndex()
    {
        return mLastRows[mLastRowIndex];
    }

    /**
     * Processes a finished row formatter. This method must be called after the partial formatter
     * and corresponding view instances were computed.
     *
     * @param finishedRowF The partial formatter for the current finished row.
     * @throws DOMVisitorException Forward from rethrow.
     */
    public void processFinishedRow(PartialFormatterRow finishedRowF) throws DOMVisitorException
    {
        // With no rowspan formatters left, the finished row is not stored in mLastRows either.
        if (isEmpty())
        {
            return;
        }

        // Incremented before storing, so the current index names this row and the other slot names
        // the previous one.
        incrementLastRowIndex();
        mLastRows[mLastRowIndex] = finishedRowF;

        try
        {
            if (mRowspanFormatters != null)
            {
                for (int rowspanCellInternalIndex = 0; rowspanCellInternalIndex < mRowspanFormatters.length; rowspanCellInternalIndex++)
                {
                    updateRowspanCellFormatter(finishedRowF, rowspanCellInternalIndex);
                }
            }

            if (mIsRequiredRowBreak)
            {
                // A rowspan cell with a break ended here. Its covered rows are resized, and the
                // rowspan cells are prepared for the row break.
                applyContentSizeToTheLastFormatter();
                prepareCellsForBreak(true);
            }
            else if (!finishedRowF.isBreakContainerEvent())
            {
                // Formatters are kept while the finished row has a break event; only otherwise are
                // finished ones dropped.
                cleanCellFormattersWithEmptyRemainingRowspan();
            }
        }
        catch (FormatterException e)
        {
            // Callers see only DOMVisitorException.
            throw new DOMVisitorException(e);
        }
    }

    /**
     * Updates the rowspan cell formatter for the specified index.
     *
     * @param finishedRowF The partial formatter row containing the rowspan cells.
     * @param rowspanCellInternalIndex The index of the rowspan cell.
     *
     * @throws FormatterException Forward from rethrow.
     * @throws DOMVisitorException Forward from rethrow.
     */
    private void updateRowspanCellFormatter(PartialFormatterRow finishedRowF,
            int rowspanCellInternalIndex)
            throws FormatterException, DOMVisitorException
    {
        if (mRowspanFormatters == null)
        {
            return;
        }

        PartialFormatterRowspanCell rowspanCellF = mRowspanFormatters[rowspanCellInternalIndex];

        if (rowspanCellF == null)
        {
            return;
        }

        // The flag must be read before the finished row is added as covered row
        boolean isfirstRowspanRow = rowspanCellF.isFirstRowspanRow();

        rowspanCellF.addCoveredRow(finishedRowF);

        rowspanCellF.decrementRemainingRowspan();

        // Nothing more to do when the finished row is the first row of the rowspan cell itself.
        PartialFormatterRow rowspanRowF = rowspanCellF.getParentFormatter();

        // The row that starts the rowspan cell never triggers a required row break for that cell.
        if (rowspanRowF.equals(finishedRowF) && isfirstRowspanRow)
        {
            return;
        }

        // - check if the rowspan cell is finished with this row
        // - this is done after rowspanCellF.decrementRemainingRowspan();
        if (rowspanCellF.getRemainingRowspan() == 0 && rowspanCellF.isBreakContainerEvent())
        {
            // Checked after the decrement, so the flag is set in the row where the last covered
            // row finishes.
            mIsRequiredRowBreak = true;
        }
    }

    /**
     *  This is used to free memory and make iteration faster.
     */
    private void cleanCellFormattersWithEmptyRemainingRowspan()
    {
        if (mRowspanFormatters == null)
        {
            return;
        }

        for (int i = 0; i < mRowspanFormatters.length; i++)
        {
            PartialFormatterRowspanCell rowspanCellF = mRowspanFormatters[i];

            if (rowspanCellF != null && rowspanCellF.getRemainingRowspan() == 0)
            {
                mRowspanFormatters[i] = null;
            }
        }
    }

    /**
     * Checks if all rowspan formatters are <code>null</code>.
     *
     * @return <code>true</code> if this register holds no rowspan formatters.
     */
    private boolean isEmpty()
    {
        if (mRowspanFormatters == null)
        {
            return true;
        }

        for (PartialFormatterRowspanCell item : mRowspanFormatters)
        {
            if (item != null)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Apply relayouted row formatter structure to the previous rows.
     */
    public void applyContentSizeToTheLastFormatter()
    {
        PartialFormatterRow rowFormatter = getRowFormatterByCurrentIndex();

        if (rowFormatter == null)
        {
            return;
        }

        // If rowFormatter view is empty, the other stored row formatter is used
        if (rowFormatter.isEmptyView())
        {
            // This changes the current index for later calls too, so the older stored row becomes
            // the current one.
            incrementLastRowIndex();
            rowFormatter = getRowFormatterByCurrentIndex();

            if (rowFormatter == null)
            {
                return;
            }
        }

        if (rowFormatter.isFinished())
        {
            // This cares about properly updating the content size if rows
            // are updated after page break events.
            AbstractContentElementPartialFormatter parentFormatter = (AbstractContentElementPartialFormatter)rowFormatter
                            .getParentFormatter();
            // The old increment is removed before recomputing and the new one added after, so the
            // parent changes only by the difference. For example, an increment going from 20 to 35
            // adds 15 in total.
            parentFormatter.decrementContentSize(rowFormatter.getContentSizeIncrement());
        }

        rowFormatter.updateCellsContentSize();

        if (rowFormatter.isFinished())
        {
            ((AbstractContentElementPartialFormatter)rowFormatter.getParentFormatter())
                    .addContentSize(rowFormatter.getContentSizeIncrement());
        }
    }

    /**
     * Receive partial formatter for cells which takes part in rowspan for given index.
     *
     * @param cellIndex the cell index to load
     * @return  The partial formatter for rowspan cell with given index. <code>null</code> is
     *     returned when there is no rowspan.
     */
    public PartialFormatterRowspanCell loadRowspanCellFormatterByIndex(int cellIndex)
    {
        if (mRowspanFormatters != null)
        {
            for (PartialFormatterRowspanCell rowspanCellF : mRowspanFormatters)
            {
                if (rowspanCellF != null && rowspanCellF.getCellIndex() == cellIndex)
                {
                    return rowspanCellF;
                }
            }
        }

        return null;
    }

    /**
     * Get the indices of cells whose actions were already stored for the current row break
     * process.
     *
     * @return The cell indices.
     */
    private List<Integer> getBrokenCellIndices()
    {
        if (mBrokenCellIndices == null)
        {
            mBrokenCellIndices = new ArrayList<Integer>();
        }

        return mBrokenCellIndices;
    }

    /**
     * Prepares all rowspan cells for breaking by updating their break user data and, if needed,
     * storing their break actions. Each cell is prepared only once.
     *
     * @param reformatWholeRow <code>true</code> if the whole row must be reformatted.
     */
    public void prepareCellsForBreak(boolean reformatWholeRow)
    {
        if (mRowspanFormatters != null)
        {
            for (PartialFormatterRowspanCell rowspanCellF : mRowspanFormatters)
            {
                // Indices are only ever added to the list, so each cell index is prepared at most
                // once for this register.
                if (rowspanCellF != null && !getBrokenCellIndices().contains(rowspanCellF.getCellIndex()))
                {
                    // Cells with their own break event only refresh their break user data. The
                    // others also get fresh user data and all their content actions stored as
                    // rowspan break actions.
                    if (rowspanCellF.isBreakContainerEvent())
                    {
                        rowspanCellF.updateCellBreakUserData();
                    }
                    else
                    {
                        rowspanCellF.prepareCellBreakUserData(null);

                        rowspanCellF.updateCellBreakUserData();

                        // We collect all actions of this rowspan cell's content
                        rowspanCellF.setRowspanBreakActions(rowspanCellF.getCellDelayedActions(reformatWholeRow));
                    }

                    getBrokenCellIndices().add(rowspanCellF.getCellIndex());
                }
            }
        }
    }

    /**
     * Checks if the actual row must be broken.
     *
     * @return <code>true</code> if a row break must be processed.
     */
    public boolean isRequiredRowBreak()
    {
        return mIsRequiredRowBreak;
    }

    /**
     * Create a new instance of {@link AlternativeBreakInfoRow.RowspanBreakInfo} for the current
     * state.
     *
     * @return The new instance.
     */
    public AlternativeBreakInfoRow.RowspanBreakInfo createRowspanBreakInfo()
    {
        // Both arrays are copied, so later decrements or cleanups do not change the snapshot.
        // Formatter references are shared, not copied.
        return new AlternativeBreakInfoRow.RowspanBreakInfo(Arrays.copyOf(mRowspans, mRowspans.length),
                mRowspanFormatters == null ? null
                        : Arrays.copyOf(mRowspanFormatters, mRowspanFormatters.length));
    }
}
