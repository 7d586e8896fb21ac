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

/**
 * Partial formatter for row element
 */
public class PartialFormatterRow extends AbstractContentFlowPartialFormatter<Row, RowView, AbstractContentElementPartialFormatter<?, ?, ?>> {

	static final String NAME = "PFRow";
	/** Widths of all columns */
	private final ColumnsWidths mWidths;
	/** List of all formatters producing partial formatters for every cell of this row. */
	private final PartialFormatterCell[] mCellFormatters;
	/** The column span of the cell formatter currently added on top of this element */
	private int mCurrentCellColSpan;
	/** Current position of this partial formatter within the row */
	private int mCurrentCellFormatterIndex;
	/** Position of next cell formatter that will be added as part of this partial formatter */
	private int mNextCellFormatterIndex;
	/** Whether this row is the first row within table in the current region */
	private final boolean mFirstRow;
	
	/**
	 * Constructor.
	 * @param formatter {@link TonicFormatter} to be used for formatting of this row.
	 * @param parentFormatter {@link AbstractPartialFormatter} on top of which this formatter will be added into the view stack.
	 * @param widths Instance of {@link ColumnsWidths} used for tracking of current cell size.
	 * @param element DOM model element instance to be visited by this formatter.
	 * @param view View of the element to be formatted.
	 * @param dimensions Dimensions of the view as seen by parent formatter.
	 * @param userData User data for this formatter.
	 * @param firstRow Whether this row is the first in the current region.
	 * @throws FormatterException Thrown in case anything goes wrong during this formatter initialization.
	 */
	public PartialFormatterRow(TonicFormatter formatter,
			AbstractContentElementPartialFormatter parentFormatter,
			ColumnsWidths widths, Row element, RowView view, DimensionsContainer dimensions, Map userData, boolean firstRow) throws FormatterException {
		super(formatter, parentFormatter, element, view, dimensions, userData);
		mWidths = widths;
		// There is one slot per column, and a cell is stored at its first column index. A spanned
		// cell leaves its further slots null.
		mCellFormatters = new PartialFormatterCell[mWidths.getSize()];
		mWidths.initialize(getBreakingWidth());
		mFirstRow = firstRow;
		// reset the omit-spacing-before and partial break flags in the user data
		if (userData != null) {
			BreakContainerOptions breakOptions = BreakContainerOptions.fromFormatterData(userData);
			if (breakOptions != null) {
				// Both flags are cleared so they do not reach the cells of this row. The user data
				// is written back only when one of them was set.
				if (breakOptions.isShouldOmitSpacingBefore() || breakOptions.isPartialBreak()) {
					breakOptions.setShouldOmitSpacingBefore(false);
					breakOptions.setIsPartialBreak(false);
					BreakContainerOptions.toFormatterData(userData, breakOptions);
				}
			}
		}
	}
	
	/**
	 * Visit cell start element
	 * @param element instance of cell element
	 * @param userData user data
	 * @return SKIP_CHILDREN on invisible cells and when the whole row is reformatted,
	 * 		CONTINUE on all others
	 * @throws DOMVisitorException if embedding deeper nested handlers end in exception
	 */
	public DOMVisitorResult visitCellStart(Cell element, Map userData)
			throws DOMVisitorException {
		// while the whole row is reformatted, only wait for the end of the cell
		if (getRowBreakManager().isReformatWholeRow()) {
			// Children are skipped, and the dummy pops itself on the matching visitCellEnd.
			pushPartialFormatter(new DummyCellFormatter(getFormatter(), this, element));
			return DOMVisitorResult.SKIP_CHILDREN;
		}

		// synchronize the cell index with rowspan cells
		currentCellIndexUpdate(element);
		// Cells in columns with zero width are invisible, so no content is generated.
		boolean isInvisibleCell = mWidths.getColumnWidthDefinition(mCurrentCellFormatterIndex) == ColumnWidth.ZERO;
		// An invisible cell always takes exactly one column, whatever colspan it declares.
		int colSpan = isInvisibleCell ? 1 : element.getColSpan(getCurrentInstance());
		if (colSpan > 1) {
			// check if rowspan cell does not colide with normal cell
			for (int i = 1; i < colSpan; i++) {
				// The span stops before the first column held by a rowspan cell from above.
				// Example: a cell at index 2 with colspan 3, and index 3 held from above, gets
				// colspan 1.
				if (getRowspanCellsRegister().isRowspanAvailable(mCurrentCellFormatterIndex + i)) {
					// truncate the colspan before the rowspan cell
					colSpan = i;
					break;
				}
			}
		}
		mCurrentCellColSpan = colSpan;
		CellView view = getViewFactory().appendCell(getView(), element, 
				getElementIDOverride(userData));
		PartialFormatterCell cellFormatter;
		if (element.getRowSpan(getCurrentInstance()) > 1) {
			cellFormatter = new PartialFormatterRowspanCell(getFormatter(), this, element, view, prepareChildDimensions(element),
					userData, mCurrentCellFormatterIndex, colSpan);
		} else {
			cellFormatter = new PartialFormatterCell(getFormatter(), this, element, view, prepareChildDimensions(element),
					userData, mCurrentCellFormatterIndex, colSpan);
		}
		// For an invisible cell the real formatter is still created and registered, so its column
		// slot is filled, but only the zero-size formatter goes on the stack.
		pushPartialFormatter(isInvisibleCell ? new InvisibleCellFormatter(getFormatter(), this, element, view) : cellFormatter);
		registerCellFormatter(cellFormatter);
		// The index advances after registration, because registration stores the formatter at its
		// own cell index.
		incrementCellIndex(colSpan);
		// adjust the colspan attribute in case it was different from what was given in the original document
		if (colSpan > 1) {
			// The view carries the possibly truncated colspan, not the declared one.
			ViewPropertiesHandler.setColspan(cellFormatter.getView(), colSpan);
		}
		// Set the attribute headers with the header ID's from the cell
		String[] headerIds = element.getHeaderCellIds();
		if (headerIds != null && headerIds.length > 0) {
			ViewPropertiesHandler.setHeaderCellIds(cellFormatter.getView(), headerIds);
		}
		return isInvisibleCell ? DOMVisitorResult.SKIP_CHILDREN : DOMVisitorResult.CONTINUE;
	}

	/**
	 * A special formatter for invisible cells. For these cells, no area is generated. 
	 */
	private static class InvisibleCellFormatter extends DummyCellFormatter {
		
		protected InvisibleCellFormatter(TonicFormatter formatter, AbstractPartialFormatter parentFormatter, Cell element, CellView view) {
			super(formatter, parentFormatter, element);
			// They have the size 0, so they can't be rendered.
			view.setSize(0, 0);
			view.setPosition(0, 0);
		}
		
	}
	
	/**
	 * A formatter that does nothing, it only waits for the visitCellEnd event for
	 * the cell element it was created for and then it removes itself from the
	 * view stack.
	 */
	private static class DummyCellFormatter extends AbstractPartialFormatter {
		
		/** Expected element for corresponding visitCellEnd */
		private final Cell mElement;
		
		protected DummyCellFormatter(TonicFormatter formatter, AbstractPartialFormatter parentFormatter, Cell element) {
			super(formatter, parentFormatter, null, null);
			mElement = element;
		}
		
		@Override
		public String getName() {
			return "DummyCellFormatter";
		}
		
		public DOMVisitorResult visitCellEnd(Cell element, DOMVisitorResult currentResult) throws DOMVisitorException {
			if (element == mElement) {
				popPartialFormatter();
				return currentResult;
			} else {
				return DOMVisitorResult.CONTINUE;
			}
		}
	}
	
	/**
	 * Pulls the current index of pointers array, but only if the index is not
	 * already taken by rowspan cell.
	 * @param cell the current cell to register computed index
	 */
	private void currentCellIndexUpdate(Cell cell) {
		RowspanCellsRegister rowspanAware = getRowspanCellsRegister();
		boolean isUpperRowspanAvailable = false;
		// This loop skips columns held by rowspan cells of earlier rows and registers their
		// formatters in this row. Example: a rowspan cell with colspan 2 at index 0 moves the next
		// index from 0 to 2.
		do {
			applyCurrentCellIndex();
			isUpperRowspanAvailable = rowspanAware.isRowspanAvailable(mCurrentCellFormatterIndex);
			if (isUpperRowspanAvailable) {
				PartialFormatterRowspanCell rowspanFormatter = rowspanAware.loadRowspanCellFormatterByIndex(mCurrentCellFormatterIndex);
				if (rowspanFormatter != null) {
					// register and increment cells which were created from rowspan cells
					registerCellFormatter(rowspanFormatter);
					// The index advances by the full colspan of the rowspan cell, so none of its
					// columns is handed to this cell.
					incrementCellIndex(rowspanFormatter.getColspanValue());
				} else {
					// increment empty cells
					incrementCellIndex();
				}
			}
		} while (isUpperRowspanAvailable);
		// Registers cells computed index in order to generate matching header ids
		cell.setComputedIndex(mNextCellFormatterIndex);
	}

	/**
	 * Applies current index to be next index, as the next cell that appeared 
	 * is added into the stack.
	 */
	void applyCurrentCellIndex() {
		this.mCurrentCellFormatterIndex = mNextCellFormatterIndex;
	}

	/**
	 * Increments index that points to the next cell that appears in this row.
	 */
	void incrementCellIndex() {
		mNextCellFormatterIndex++;
	}
	
	/**
	 * Increments index that points to the next cell that appears in this row.
	 */
	void incrementCellIndex(int value) {
		mNextCellFormatterIndex += value;
	}


	/**
	 * Register current cell formatter into the stack of all cell formatters
	 * applied to this row.
	 * @param cellFormatter cell formatter to be linked
	 */
	void registerCellFormatter(PartialFormatterCell cellFormatter) {
		// The cell index must be below the column count.
		mCellFormatters[cellFormatter.getCellIndex()] = cellFormatter;
	}
	
	/**
	 * Returns top left corner position of the currently visited cell,
	 * based on the sum of widths of all preceding columns.
	 */
	@Override
	Point getChildTopLeft(int xPosition, int yPosition) {
		int x = xPosition;
		// Example: widths 100, 50, 80 and current index 2 give x = xPosition + 150.
		for (int i = 0; i < mCurrentCellFormatterIndex; i++) {
			x += mWidths.getColumnWidth(i);
		}
		return Point.valueOf(x, yPosition);
	}

	/**
	 * @return {@link ColumnsWidths#getColumnWidth(int)} on current cell position
	 * 		incl. col spans.
	 */
	@Override
	int getRemainingWidth() {
		int finalCellWidht = mWidths.getColumnWidth(mCurrentCellFormatterIndex);
		// Example: index 1, colspan 2 and widths 100, 50, 80 give 50 + 80 = 130.
		for (int otherCellsAmount = mCurrentCellColSpan - 1; otherCellsAmount > 0; otherCellsAmount--) {
			finalCellWidht += mWidths.getColumnWidth(mCurrentCellFormatterIndex + otherCellsAmount);	
		}
		return finalCellWidht;
	}

	/**
	 * @return {@link #getBreakingSize()}, as the row is not a container and the
	 * 		content flows only in one direction.
	 */
	@Override
	int getRemainingSize() {
		return getBreakingSize();
	}

	/**
	 * Store the content size; the alternative break info is not used for rows
	 * @param size
	 * 		current content size that the view will take for the current page
	 * @param dummy
	 * 		ignored alternative break info
	 */
	@Override
	void addContentSize(int size, AlternativeBreakInfo dummy) {
		// call the setter of content size, not add
		setContentSize(size, null);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected BreakManager createBreakManager() {
		return new RowBreakManager();
	}

	/**
	 * A helper method to get the break manager cast to the correct type
	 * @return row-specific break manager
	 */
	private RowBreakManager getRowBreakManager() {
		return (RowBreakManager) getBreakManager(); 
	}
	
	/**
	 * This method functionality overridden in row only to set the break mode in formatter 
	 */
	@Override
	public DOMVisitorResult breakContainer(Stack<DelayedAction> nestedHandlers, BreakContainerOptions breakOptions) throws DOMVisitorException {
		DOMVisitorResult actionResult = super.breakContainer(nestedHandlers, breakOptions);
		if (!isBreakBefore()) {
			// delegate to the row break manager only if no break before is requested
			getFormatter().setDelegate(getRowBreakManager());
		}
		return actionResult;
	}

	/**
	 * For rows, only the alternative break info of nested containers matters
	 * @return whether the given break info will keep together
	 */
	@Override
	protected boolean isAltKeepTogether(AlternativeBreakInfo breakInfo) {
		return breakInfo.checkWillKeepTogether();
	}
	
	public DOMVisitorResult visitRowEnd(Row element, DOMVisitorResult currentResult) throws DOMVisitorException {
		// End events bubble up the stack, so this acts only on its own row.
		if (element != getElement()) {
			return DOMVisitorResult.CONTINUE; // continue passing the event up, it is not for this instance
		}
		
		// Check if the row fits into layout area and if not, try to break the page
		checkRowFits();
		// Emptiness is read once, before the view may be removed below, and that single value
		// drives every later branch.
		final boolean emptyView = isEmptyView();
		
		validateRowspanCells();
		RowspanCellsRegister rowspanAware = getRowspanCellsRegister();
		// When the whole row is reformatted, its view is discarded and nothing is reported to the
		// parent.
		if(getRowBreakManager().isReformatWholeRow()) {
			if (isValidView()) {
				removeFormattedViewAndBorderBox();
			}
			rowspanAware.processFinishedRow(this);
			rowspanAware.applyContentSizeToTheLastFormatter();
		} else {
			AlternativeBreakInfoRow.RowspanBreakInfo breakInfo;
			if (emptyView) {
				// remove the view if the row and all its cells are empty
				removeFormattedViewAndBorderBox();
				breakInfo = null;
			} else {
				breakInfo = rowspanAware.createRowspanBreakInfo();
			}
			rowspanAware.processFinishedRow(this);
			if (emptyView) {
				rowspanAware.applyContentSizeToTheLastFormatter();
			}
			
			// Update all cells to the row size
			updateCellsContentSize();
			setTotalContentWidth();
			// An empty row adds no size and no break info to the parent.
			if(!emptyView) {
			// Propagate this size further to parent formatter
				AbstractAlternativeBreakInfoContainer altPageBreak = new AlternativeBreakInfoRow(element, isKeepTogether(), 
					isKeepAlternativeBreakWithPrevious(), this, breakInfo);
				altPageBreak.setInnerAlternativeBreakInfo(getAlternativeBreakInfo());
				altPageBreak.setActive(true);
				((AbstractContentElementPartialFormatter<?, ?, ?>) getParentFormatter()).addContentSize(getContentSizeIncrement(), altPageBreak);
			}
		}
		
		RowBreakManager breakManager = (RowBreakManager) getBreakManager();
		
		// After a break the cells are prepared to continue, and the after-flow properties are not
		// applied.
		if (breakManager.isBreakContainerEvent()) {
			rowspanAware.applyContentSizeToTheLastFormatter();
			rowspanAware.prepareCellsForBreak(breakManager.isReformatWholeRow());
		} else {
			contentFlowPropertiesAfter();
		}
		
		// The row is finished before it leaves the stack. Its delayed actions are resolved only
		// after it has been removed.
		rowspanAware.finishRow();
		// Remove this row formatter from the formatters stack
		popPartialFormatter();
		getRowBreakManager().resolveDelayedActions();
		return DOMVisitorResult.CONTINUE;
	}
	
	@Override
	public boolean isKeepWithNext() {
		// disable keep with next once the row was broken
		return super.isKeepWithNext() && !getRowBreakManager().isBreakContainerEvent();
	}
	
	/**
	 * Check if the row fits into remaining size; if not, either break the container,
	 * abort with a {@link SizeException} for column rebalancing, or report that
	 * the row does not fit.
	 * @throws DOMVisitorException in case breaking the container fails
	 */
	private void checkRowFits() throws DOMVisitorException {
		int remainingSize = getRemainingSize();
		int size = getContentSize();
		
		// Only the first overflow triggers a break. During a break event an oversized row is left
		// as it is.
		if (size > remainingSize && !getBreakManager().isBreakContainerEvent()) {
			if (!getBreakManager().checkCanBreakContainer(false, true)) {
				// if we can do column rebalancing, abort flow formatting with SizeException
				if (isColumnRebalancing()) {
					// remove the current row view
					removeFormattedViewAndBorderBox();
					popPartialFormatter();
					// The view and this formatter are removed first. The exception carries the
					// overflow; for example, size 300 with 250 remaining gives 50.
					throw new SizeException("Table row does not fit", size - remainingSize);
				} else {
					// Keep-with-next is dropped for a row that fits nowhere, and the row stays as
					// laid out.
					mIsKeepWithNext = false;
					produceRowDoesNotFitException();
					return;
				}				
			}
			
			// break the container, repeating the row start and end actions
			getBreakManager().initBreakContainerEvent();
			
			BreakContainerOptions options = new BreakContainerOptions();
			options.setIsElementActionProvided(true);
							
			Map breakUserData = getBreakManager().createNamedBreakUserData(options);
			Stack<DelayedAction> actionStack = new Stack<DelayedAction>();
			// The stack is last in, first out, so START, pushed last, is replayed first and END
			// follows. The row is restarted on the new page and then closed.
			actionStack.push(wrap(
				new SimpleDelayedAction((Row) getElement(), breakUserData, SimpleDelayedAction.VisitType.END)
			));
			actionStack.push(wrap(
				new SimpleDelayedAction((Row) getElement(), breakUserData, SimpleDelayedAction.VisitType.START)
			));
			breakContainer(actionStack, options);
		}
	}

	/**
	 * Registers the rowspan cell formatters for all positions of this row
	 * not yet occupied by a cell formatter.
	 */
	private void validateRowspanCells() {
		for (int i = 0; i < mCellFormatters.length; i++) {
			PartialFormatterRowspanCell rowspanFormatter = getRowspanCellsRegister().loadRowspanCellFormatterByIndex(i);
			// Only empty slots are filled. A formatter already registered at that index wins.
			if (rowspanFormatter != null && mCellFormatters[i] == null) {
				registerCellFormatter(rowspanFormatter);
				incrementCellIndex(rowspanFormatter.getColspanValue());
			}
		}
	}

	/**
	 * Passes the content size along the whole current row and its cells,
	 * unless the view is empty.
	 */
	void updateCellsContentSize() {
		if (isEmptyView()) {
			return;
		}
		updateRowSize();
		for (PartialFormatterCell cellFormatter : mCellFormatters) {
			if (cellFormatter != null) {
				// Every cell is stretched to the row height, so all cells of a row end with the
				// same size.
				cellFormatter.extendSizeUpTo(this.getContentSize());
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateViewDimensionProperties(boolean useBoxContentSize, boolean updateContentSize) {
		super.updateViewDimensionProperties(useBoxContentSize, updateContentSize);
		
		if (updateContentSize) {
			updateCellsContentSize();
		}
	}

	/**
	 * Update row size to maximal size reached by ANY of its (simple or rowspan) cells
	 */
	private void updateRowSize() {
		int rowSize = 0;
		for (PartialFormatterCell cellFormatter : mCellFormatters) {
			if (cellFormatter != null) {
				// The row size is the largest cell increment, and 0 when no cell is registered.
				rowSize = Math.max(rowSize, cellFormatter.getTotalSizeIncrement());
			}
		}
		this.setContentSize(rowSize);
	}
	
	@Override
	protected void applyHorizontalPosition() {
		// the content of the row is not indented at all
	}
	
	/**
	 * Set the width of this row as sum of all column widths
	 */
	private void setTotalContentWidth() {
		int totalWidth = 0;
		// This counts columns up to the next free index, covering both spans and rowspan cells.
		// Example: widths 100, 50, 80 with two columns used give 150.
		for (int cellIndex = 0; cellIndex < mNextCellFormatterIndex; cellIndex++) {
			totalWidth += mWidths.getColumnWidth(cellIndex);
		}
		setContentWidth(totalWidth);
	}

	/**
	 * @param index index of cell formatter
	 * @return {@link PartialFormatterCell} formatter for the cell instance at given index
	 */
	PartialFormatterCell getCellFormatter(int index) {
		return this.mCellFormatters[index];
	}

	/**
	 * @return number of cells registered within this row
	 */
	int getCellFormattersSize() {
		return this.mCellFormatters.length;
	}

	/**
	 * Return instance that controls rowspan cells for this view
	 * @return cells register
	 */
	public RowspanCellsRegister getRowspanCellsRegister() {
		// The parent formatter must implement RowspanAwareParent, otherwise the cast fails.
		return ((RowspanAwareParent) getParentFormatter()).getRowspanCellsRegister();
	}

	/**
	 * Return current index of the cell being formatted
	 * @return current cell index
	 */
	public int getCurrentCellIndex() {
		return this.mCurrentCellFormatterIndex;
	}
	
	/**
	 * Return count of columns in this row
	 * @return count of columns
	 */
	public int getColumnCount() {
		return this.mWidths.getSize();
	}
	
	boolean isFirstRow() {
		return mFirstRow;
	}
	
	boolean isFirstCell() {
		// This is false when column 0 is held by a rowspan cell from above, because the current
		// index has then moved past it.
		return mCurrentCellFormatterIndex == 0;
	}
}
