/*
 * Formats one table row and places its cells into column slots. visitCellStart moves to the next
 * free slot, skipping slots held by rowspan cells from earlier rows. It shortens a colspan that
 * would run into such a slot, then pushes a normal, rowspan, invisible or dummy cell formatter.
 * visitRowEnd checks whether the row fits and may start a container break. It also pulls in
 * trailing rowspan cells, stretches every cell to the tallest one and reports the row height to
 * the parent, together with alternative break info. Two indices are shared:
 * mNextCellFormatterIndex is the first unassigned slot, and mCurrentCellFormatterIndex is the slot
 * of the cell being formatted, which getChildTopLeft and getRemainingWidth read. Rowspan state
 * lives in a register owned by the parent formatter.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.action.alternative.AbstractAlternativeBreakInfoContainer;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfo;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfoRow;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.exception.SizeException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.proptypes.ColumnsWidths;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Map;
import java.util.Stack;

public class PartialFormatterRow extends AbstractContentFlowPartialFormatter<Row, RowView, AbstractContentElementPartialFormatter<?, ?, ?>> {

    static final String NAME = "PFRow";

    private final ColumnsWidths mWidths;

    /**
     * One slot per column, indexed by cell index. A spanning cell sits only in its first column's
     * slot, and a rowspan cell from an earlier row is registered again in each row it covers.
     */
    private final PartialFormatterCell[] mCellFormatters;

    /**
     * Colspan of the current cell after clamping; getRemainingWidth uses it to add up the widths
     * of the spanned columns.
     */
    private int mCurrentCellColSpan;

    private int mCurrentCellFormatterIndex;

    private int mNextCellFormatterIndex;

    private final boolean mFirstRow;

    public PartialFormatterRow(
            TonicFormatter formatter, AbstractContentElementPartialFormatter parentFormatter, ColumnsWidths widths,
            Row element, RowView view, DimensionsContainer dimensions, Map userData, boolean firstRow) throws FormatterException {
        super(formatter, parentFormatter, element, view, dimensions, userData);
        mWidths = widths;
        mCellFormatters = new PartialFormatterCell[mWidths.getSize()];
        // Column widths are computed against the row's breaking width here, before any cell asks
        // for a width or position.
        mWidths.initialize(getBreakingWidth());
        mFirstRow = firstRow;

        if (userData != null) {
            BreakContainerOptions breakOptions = BreakContainerOptions.fromFormatterData(userData);
            // When either flag is set, both are cleared and written back into userData. The same
            // map is then handed to the cell formatters.
            if (breakOptions != null && (breakOptions.isShouldOmitSpacingBefore() || breakOptions.isPartialBreak())) {
                breakOptions.setShouldOmitSpacingBefore(false);
                breakOptions.setIsPartialBreak(false);
                BreakContainerOptions.toFormatterData(userData, breakOptions);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Visitor methods
    // ---------------------------------------------------------------------

    @Override
    public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {

        // When the whole row is to be reformatted, each cell gets a dummy formatter that only pops
        // itself at the cell's end. Its children are skipped and nothing is laid out.
        if (getRowBreakManager().isReformatWholeRow()) {
            pushPartialFormatter(new DummyCellFormatter(getFormatter(), this, element));
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        currentCellIndexUpdate(element);
        // A column defined with ZERO width makes the cell invisible, and its colspan is forced to
        // 1.
        boolean invisibleCell = mWidths.getColumnWidthDefinition(mCurrentCellFormatterIndex) == ColumnWidth.ZERO;
        int colSpan = invisibleCell ? 1 : element.getColSpan(getCurrentInstance());
        // Clamps the span at the first column already held by a rowspan cell. Example: colspan 3
        // at slot 2 with slot 4 held gives i = 2, so colSpan becomes 2; if slot 3 were held,
        // colSpan would become 1.
        if (colSpan > 1) {
            for (int i = 1 ; i < colSpan; i++) {
                if (getRowspanCellsRegister().isRowspanAvailable(mCurrentCellFormatterIndex + i)) {
                    colSpan = i;
                    break;
                }
            }
        }
        mCurrentCellColSpan = colSpan;
        CellView view = getViewFactory().appendCell(getView(), element, getElementIDOverride(userData));

        PartialFormatterCell cellFormatter;
        // A rowspan above 1 gives a formatter that the rowspan register can hand to the following
        // rows.
        if (element.getRowSpan(getCurrentInstance()) > 1) {
            cellFormatter = new PartialFormatterRowspanCell(getFormatter(), this, element, view,
                    prepareChildDimensions(element), userData, mCurrentCellFormatterIndex, colSpan);
        } else {
            cellFormatter = new PartialFormatterCell(getFormatter(), this, element, view,
                    prepareChildDimensions(element), userData, mCurrentCellFormatterIndex, colSpan);
        }

        // An invisible cell pushes a zero-size formatter, yet the regular cell formatter is still
        // registered in its slot, so the slot array stays complete.
        pushPartialFormatter(invisibleCell ? new InvisibleCellFormatter(getFormatter(), this, element, view) : cellFormatter);
        registerCellFormatter(cellFormatter);
        // Moves the next free slot past every spanned column.
        incrementCellIndex(colSpan);
        if (colSpan > 1) {
            ViewPropertiesHandler.setColspan(cellFormatter.getView(), colSpan);
        }
        String[] headerIds = element.getHeaderCellIds();
        if (headerIds != null && headerIds.length > 0) {
            ViewPropertiesHandler.setHeaderCellIds(cellFormatter.getView(), headerIds);
        }
        return invisibleCell ? DOMVisitorResult.SKIP_CHILDREN : DOMVisitorResult.CONTINUE;
    }

    // ---------------------------------------------------------------------------
    // helper subcontainers for cell formatting
    // ---------------------------------------------------------------------------

    private static class InvisibleCellFormatter extends DummyCellFormatter {

        protected InvisibleCellFormatter(TonicFormatter formatter, AbstractPartialFormatter parentFormatter, Cell element, CellView view) {
            super(formatter, parentFormatter, element);
            // The view is collapsed to zero size at the origin so it takes no space in the row.
            view.setSize(0, 0);
            view.setPosition(0, 0);
        }

    }

    private static class DummyCellFormatter extends AbstractPartialFormatter {

        private final Cell mElement;

        protected DummyCellFormatter(TonicFormatter formatter, AbstractPartialFormatter parentFormatter, Cell element) {
            super(formatter, parentFormatter, null, null);
            mElement = element;
        }

        @Override
        public String getName() {
            return "DummyCellFormatter";
        }

        @Override
        public DOMVisitorResult visitCellEnd(Cell element, DOMVisitorResult currentResult) throws DOMVisitorException {
            // Reacts only to the end of the cell it was created for; end events of any other cell
            // pass through.
            if (element != mElement) {
                return DOMVisitorResult.CONTINUE;
            }
            popPartialFormatter();
            return currentResult;
        }
    }

    //-----------------------------------------------------------------------------
    // cell index manipulation
    //-----------------------------------------------------------------------------


    private void currentCellIndexUpdate(Cell cell) {
        // Repeats until the current slot is not held by an earlier rowspan. Example: a rowspan
        // cell with colspan 2 holds slots 0 and 1, and next is 0. The first pass sets current to
        // 0, registers that cell and sets next to 2. The second pass sets current to 2, finds it
        // free and stops. A held slot whose formatter cannot be loaded is skipped by one column.
        boolean isUpperRowspanAvailable;
        RowspanCellsRegister rowspanAware = getRowspanCellsRegister();
        do {
            applyCurrentCellIndex();
            isUpperRowspanAvailable = rowspanAware.isRowspanAvailable(mCurrentCellFormatterIndex);
            if (isUpperRowspanAvailable) {
                PartialFormatterRowspanCell rowspanFormatter = rowspanAware.loadRowspanCellFormatterByIndex(mCurrentCellFormatterIndex);
                if (rowspanFormatter != null) {
                    registerCellFormatter(rowspanFormatter);
                    incrementCellIndex(rowspanFormatter.getColspanValue());
                } else
                incrementCellIndex();
            }
        } while (isUpperRowspanAvailable);
        // The last pass did not increment, so next still equals the current slot here.
        cell.setComputedIndex(mNextCellFormatterIndex);

    }

    void applyCurrentCellIndex() {
        mCurrentCellFormatterIndex = mNextCellFormatterIndex;
    }

    void incrementCellIndex() {
        mNextCellFormatterIndex++;
    }

    void incrementCellIndex(int value) {
        mNextCellFormatterIndex += value;
    }

    void registerCellFormatter(PartialFormatterCell cellFormatter) {
        // The cell's own index must be below the column count, otherwise the array store fails.
        mCellFormatters[cellFormatter.getCellIndex()] = cellFormatter;
    }

    /**
     * computes the top left point of the current child cell
     */
    @Override
    Point getChildTopLeft(int xPosition, int yPosition) {
        int x = xPosition;
        // The x offset is the sum of the widths of all columns left of the current cell.
        for (int i = 0; i < mCurrentCellFormatterIndex ; i++) {
            x += mWidths.getColumnWidth(i);
        }
        return Point.valueOf(x, yPosition);
    }

    @Override
    int getRemainingWidth() {
        // Adds the widths of the current column and of the colspan-1 columns after it. Example:
        // colspan 2 at slot 1 gives width(1) + width(2).
        int finalCellWidht = mWidths.getColumnWidth(mCurrentCellFormatterIndex);
        for (int otherCellsAmount = mCurrentCellColSpan - 1 ; otherCellsAmount > 0 ; otherCellsAmount--) {
            finalCellWidht += mWidths.getColumnWidth(mCurrentCellFormatterIndex + otherCellsAmount);
        }
        return finalCellWidht;
    }

    @Override
    int getRemainingSize() {
        return getBreakingSize();
    }

    @Override
    void addContentSize(int size, AlternativeBreakInfo rebreakInfo) {
        // Overwrites rather than adds, so the last reported size wins; the rebreak info is
        // ignored. The real row height is recomputed from the cells in updateRowSize.
        setContentSize(size, null);
    }

    // ---------------------------------------------------------------------
    // utility methods
    // ---------------------------------------------------------------------

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected BreakManager createBreakManager() {
        return new RowBreakManager();
    }

    private RowBreakManager getRowBreakManager() {
        return (RowBreakManager) getBreakManager();
    }

    @Override
    public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {
        DOMVisitorResult result = super.breakContainer(actions, options);
        // Only when the break did not happen before the row does the formatter get the row break
        // manager as its delegate.
        if (!isBreakBefore()) {
            getFormatter().setDelegate(getRowBreakManager());
        }
        return result;
    }

    @Override
    protected boolean isAltKeepTogether(AlternativeBreakInfo alt) {
        return alt.checkWillKeepTogether();
    }

    @Override
    public DOMVisitorResult visitRowEnd(Row element, DOMVisitorResult currentResult) throws DOMVisitorException {
        // Ignores end events that belong to other rows.
        if (element != getElement()) {
            return DOMVisitorResult.CONTINUE;
        }
        // Runs first, because it may start a container break, and later steps check the break
        // manager's break event.
        checkRowFits();
        boolean emptyView = isEmptyView();
        validateRowspanCells();
        RowspanCellsRegister rowspanAware = getRowspanCellsRegister();
        // A whole-row reformat removes any valid view, records the row as finished in the register
        // and gives the row's content size to the last rowspan formatter. No size is reported to
        // the parent.
        if (getRowBreakManager().isReformatWholeRow()) {
            if (isValidView()) {
                removeFormattedViewAndBorderBox();
            }
            rowspanAware.processFinishedRow(this);
            rowspanAware.applyContentSizeToTheLastFormatter();
        } else {
            AlternativeBreakInfoRow.RowspanBreakInfo breakInfo;
            // An empty row loses its view and gets no rowspan break info. Its content size is
            // given to the last rowspan formatter instead.
            if (emptyView) {
                removeFormattedViewAndBorderBox();
                breakInfo = null;
            } else {
                breakInfo = rowspanAware.createRowspanBreakInfo();
            }
            rowspanAware.processFinishedRow(this);
            if (emptyView) {//apply the contentsize of the row to the last rowspand
                rowspanAware.applyContentSizeToTheLastFormatter();
            }
            // Cells are stretched to the row height before the total width is summed from the
            // slots used.
            updateCellsContentSize();
            setTotalContentWidth();
            if (!emptyView) {
                // Wraps the row's own alternative break info as active inner info, and passes it
                // to the parent with the row's size increment.
                AbstractAlternativeBreakInfoContainer altPageBreak =
                        new AlternativeBreakInfoRow(element, isKeepTogether(), isKeepAlternativeBreakWithPrevious(), this, breakInfo);
                altPageBreak.setInnerAlternativeBreakInfo(getAlternativeBreakInfo());
                altPageBreak.setActive(true);
                ((AbstractContentElementPartialFormatter) getParentFormatter()).
                        addContentSize(getContentSizeIncrement(), altPageBreak);
            }
        }
        RowBreakManager breakManager = (RowBreakManager) getBreakManager();
        // During a break, rowspan cells are prepared for continuing on the next part; otherwise
        // the row's trailing flow properties are applied.
        if (breakManager.isBreakContainerEvent()) {
            rowspanAware.applyContentSizeToTheLastFormatter();
            rowspanAware.prepareCellsForBreak(breakManager.isReformatWholeRow());
        } else {
            contentFlowPropertiesAfter();
        }
        rowspanAware.finishRow();

        // The row is popped before its delayed actions are resolved, so those actions run with the
        // parent formatter on top.
        popPartialFormatter();
        getRowBreakManager().resolveDelayedActions();
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public boolean isKeepWithNext() {
        // Keep-with-next is suppressed while this row is in a break event.
        if (super.isKeepWithNext() && !getRowBreakManager().isBreakContainerEvent()) {
            return true;
        }
        return false;
    }

    private void checkRowFits() throws DOMVisitorException {
        int remainingSize = getRemainingSize();
        int size = getContentSize();
        // The row is too tall for the remaining size and no break has been started yet.
        if (size > remainingSize && !getBreakManager().isBreakContainerEvent()) {
            if (!getBreakManager().checkCanBreakContainer(false, true)) {
                // During column rebalancing the row is removed and popped, then reported with its
                // overflow. Example: size 120 with 100 remaining throws with 20.
                if (isColumnRebalancing()) {
                    removeFormattedViewAndBorderBox();
                    popPartialFormatter();
                    throw new SizeException("Table row does not fit", size - remainingSize);
                }
                // Without rebalancing, keep-with-next is turned off and the does-not-fit case is
                // reported instead of breaking.
                mIsKeepWithNext = false;
                produceRowDoesNotFitException();
                return;
            }
            getBreakManager().initBreakContainerEvent();
            BreakContainerOptions options = new BreakContainerOptions();
            options.setIsElementActionProvided(true);
            Map breakUserData = getBreakManager().createNamedBreakUserData(options);
            Stack<DelayedAction> actions = new Stack<DelayedAction>();
            actions.push(wrap(new SimpleDelayedAction((Row) getElement(), breakUserData, SimpleDelayedAction.VisitType.END)));
            // START is pushed last, so it comes off the stack first: the row's start is visited
            // again before its end in the next container.
            actions.push(wrap(new SimpleDelayedAction((Row) getElement(), breakUserData, SimpleDelayedAction.VisitType.START)));
            breakContainer(actions, options);
        }
    }

    private void validateRowspanCells() {
        // Fills slots held by rowspan cells that come after the last real cell of this row.
        // currentCellIndexUpdate only handles rowspan slots that are reached before a cell, so
        // those trailing slots are added here and next is advanced past them.
        for (int i = 0; i < mCellFormatters.length; i++) {
            PartialFormatterRowspanCell rowspanFormatter = getRowspanCellsRegister().loadRowspanCellFormatterByIndex(i);
            if (rowspanFormatter != null && mCellFormatters[i] == null) {
                registerCellFormatter(rowspanFormatter);
                incrementCellIndex(rowspanFormatter.getColspanValue());
            }
        }
    }

    /**
     * Recomputes the row size from its cells and extends every cell up to that size.
     */
    void updateCellsContentSize() {
        // An empty row keeps its size and its cells are not stretched.
        if (isEmptyView()) {
            return;
        }
        updateRowSize();
        for (PartialFormatterCell cellFormatter : mCellFormatters) {
            if (cellFormatter != null) {
                cellFormatter.extendSizeUpTo(getContentSize());
            }
        }
    }

    @Override
    public void updateViewDimensionProperties(boolean useBoxContentSize, boolean updateContentSize) {
        super.updateViewDimensionProperties(useBoxContentSize, updateContentSize);
        if (updateContentSize) {
            updateCellsContentSize();
        }
    }

    private void updateRowSize() {
        // The row height is the largest total size increment among the registered cells, including
        // rowspan cells carried over from earlier rows.
        int rowSize = 0;
        for (PartialFormatterCell cellFormatter : mCellFormatters) {
            if (cellFormatter != null) {
                rowSize = Math.max(rowSize, cellFormatter.getTotalSizeIncrement());
            }
        }
        setContentSize(rowSize);
    }

    // rows have no own effect on horizontal position
    @Override
    protected void applyHorizontalPosition() {
        return;
    }

    private void setTotalContentWidth() {
        int totalWidth = 0;
        // Sums the widths of every slot in use. Example: widths 50, 30, 20 with next at 2 gives
        // 80; an unused third column is not counted.
        for (int cellIndex = 0; cellIndex < mNextCellFormatterIndex; cellIndex++) {
            totalWidth += mWidths.getColumnWidth(cellIndex);
        }
        setContentWidth(totalWidth);
    }

    // ---------------------------------------------------------------------
    // Accessor methods
    // ---------------------------------------------------------------------

    PartialFormatterCell getCellFormatter(int index) {
        return mCellFormatters[index];
    }

    int getCellFormattersSize() {
        return mCellFormatters.length;
    }

    public RowspanCellsRegister getRowspanCellsRegister() {
        // The parent formatter must implement RowspanAwareParent, or the cast fails.
        return ((RowspanAwareParent) getParentFormatter()).getRowspanCellsRegister();
    }

    public int getCurrentCellIndex() {
        return mCurrentCellFormatterIndex;
    }

    public int getColumnCount() {
        return mWidths.getSize();
    }

    boolean isFirstRow() {
        return mFirstRow;
    }

    boolean isFirstCell() {
        if (mCurrentCellFormatterIndex == 0) {
            return true;
        }
        return false;
    }
}
