package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfo;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * A partial formatter implementation for formatting Cells with RowSpan information.
 * With each row covered by rowspan cell a new instance of this class is created but with
 * the same remaining rowspan value. If a page break between those rows occurs new rowspan
 * partial formatter instances are created an the remaining rowspan state is retained for
 * each new instance until it is decremented in the last row.
 */
public class PartialFormatterRowspanCell extends PartialFormatterCell {

	static final String NAME = "PFRowspanCell";
	
	/** Initial rowspan value as defined via the element */
	private final int mRowspan;
	
	/** Current remaining rowspan value which is decremented with each row break */
	private int mRemainingRowspan;
	
	private Stack<DelayedAction> mRowspanBreakActions;

	private final List<PartialFormatterRow> mCoveredRows;

	public PartialFormatterRowspanCell(TonicFormatter formatter, PartialFormatterRow parentFormatter,
			Cell element, CellView view, DimensionsContainer dimensions, Map userData,
			int cellIndex, int colSpan) {

		super(formatter, parentFormatter, element, view, dimensions, userData, cellIndex, colSpan);
		
		// The element's rowspan is kept fixed. The remaining count comes from ROW_SPAN in userData
		// when an instance is recreated after a break, and otherwise starts at the full rowspan.
		mRowspan = element.getRowSpan(getCurrentInstance());
		Integer rowspan = userData != null ? (Integer) userData.get(FormatterStyleProperties.ROW_SPAN) : null;
		mRemainingRowspan = rowspan == null ? mRowspan : rowspan;
		// The cell is registered with the row's register only while covered rows remain. At zero
		// or below it is not registered, but the view still receives the value.
		if (mRemainingRowspan > 0) {
			RowspanCellsRegister rowspanAware = getParentFormatter().getRowspanCellsRegister();
			rowspanAware.registerRowspanCell(this);
			rowspanAware.registerRowspanCell(getCellIndex(), mRemainingRowspan);
		}
		ViewPropertiesHandler.setRowspan(view, mRemainingRowspan);
		mCoveredRows = new ArrayList<>();

	}

	@Override
	public DOMVisitorResult visitCellEnd(final Cell element, final DOMVisitorResult currentResult) throws DOMVisitorException {
		DOMVisitorResult result = super.visitCellEnd(element, currentResult);
		return result;
	}
	
	/**
	 * Only passes the alternative break info to the parent instead of applying the content size.
	 */
	@Override
	protected void applyContentSize(AlternativeBreakInfo altBreakInfo) {
		getParentFormatter().addAlternativeBreakInfo(altBreakInfo);
	}
	
	/**
	 * Prevent size increment from being added into parent for all but the last row
	 */
	@Override
	protected void addContentSizeIncrementToParent(int value) {
		// Only the last covered row, at remaining zero, passes its size increment to the parent.
		// Earlier rows would otherwise add the cell height more than once.
		if (mRemainingRowspan == 0) {
			super.addContentSizeIncrementToParent(value);
		}
	}

	/**
	 * Marks the break as a rowspan break before delegating to the default implementation.
	 */
	@Override
	public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {
		// The flag must be set before delegating, so the base break logic sees this as a rowspan
		// break.
		options.setIsRowspanBreak(true);
		DOMVisitorResult result = super.breakContainer(actions, options);
		return result;
	}

	/**
	 * Returns the remaining rowspan defined by this Cell.
	 * @return the remaining rowspan
	 */
	int getRemainingRowspan() {
		return mRemainingRowspan;
	}
	
	/**
	 * Decrements the remaining rowspan to be applied for the break row
	 */
	void decrementRemainingRowspan() {
		mRemainingRowspan--;
	}

	/**
	 * Returns true only when the count was positive and has now been cleared. A zero or negative
	 * count is left as it is.
	 */
	boolean removeRemainingRowspan() {
		if (mRemainingRowspan > 0) {
			mRemainingRowspan = 0;
			return true;
		} 
		return false;
	}

	Stack<DelayedAction> getRowspanBreakActions() {
		return mRowspanBreakActions;
	}

	void setRowspanBreakActions(Stack<DelayedAction> rowspanBreakActions) {
		mRowspanBreakActions = rowspanBreakActions;
	}

	public void updateCellBreakUserData() {
		if (mCellBreakUserData != null) {
			// The break data stores one more than the remaining count. For example, remaining 2 is
			// written as ROW_SPAN 3, and the constructor reads that back as the new remaining
			// value.
			mCellBreakUserData.put(FormatterStyleProperties.ROW_SPAN, mRemainingRowspan + 1);
		}
	}
	
	public Stack<DelayedAction> getCellDelayedActions(boolean reformatWholeRow) {
		// No cell actions are returned when the whole row is reformatted and exactly one row has
		// been consumed. For example, rowspan 3 with remaining 2 gives 2 + 1 == 3. Callers must
		// handle null.
		if (reformatWholeRow && mRemainingRowspan + 1 == mRowspan) {
			return null;
		}
		Stack<DelayedAction> actions = new Stack<>();
		// The stack pops last-in first. START, pushed second, runs before END, and only START
		// carries the break user data holding ROW_SPAN.
		actions.push(wrap(new SimpleDelayedAction(getElement(), null, SimpleDelayedAction.VisitType.END)));
		actions.push(wrap(new SimpleDelayedAction(getElement(), mCellBreakUserData,	SimpleDelayedAction.VisitType.START)));
		return actions;
	}

	void addCoveredRow(PartialFormatterRow row) {
		mCoveredRows.add(row);
	}

	@Override
	public int getContentSizeIncrement() {
		// In some cases we want to avoid updating the parent of the rowspan element (row)
		// If there is no page break and if rowspan is not over we are in the middle of the elements processing and
		// actually already updated the parent from within the parent.calcSize()
		// Otherwise we can stop now and do not signal a change for the parent for size calculation
		return mRemainingRowspan != 0 && !isBreakAvailable() ? 0 : getRowSizeIncrement();
	}

	/**
	 * A break counts if the parent row reports one or, failing that, the most recently covered row
	 * does. With no covered rows only the parent is checked.
	 */
	private boolean isBreakAvailable() {
		boolean isBreakAvailable = getParentFormatter().isBreakContainerEvent();
		if (!isBreakAvailable) {
			int coveredSize = mCoveredRows.size();
			if (coveredSize > 0) {
				isBreakAvailable = mCoveredRows.get(coveredSize - 1).isBreakContainerEvent();
			}
		}
		return isBreakAvailable;
	}

	/**
	 * Returns the RowSizeIncrement using last PartialFormatterRow's size otherwise.
	 */
	private int getRowSizeIncrement() {
		// Subtracts the increment of every non-empty covered row, then adds back the last one. For
		// example, base 50 with non-empty rows of 10 and 20 gives 50 - 10 - 20 + 20 = 40. With no
		// non-empty rows the base is returned unchanged.
		int lastRowSizeIncrement = super.getContentSizeIncrement();
		PartialFormatterRow lastLoadedRow = null;
		for (PartialFormatterRow row : mCoveredRows) {
			if (!row.isEmptyView()) {
				lastLoadedRow = row;
				// subtract current row increment since it could include our content size increment if we
				// are already triggered for last row but are still processing cells of a row
				// Do not increment the last row since we are not done processing the break container event yet
				// and so cells are still visited and parent container sizes have to be adjusted
				lastRowSizeIncrement -= lastLoadedRow.getTotalSizeIncrement();
			}
		}
		if (lastLoadedRow != null) {
			lastRowSizeIncrement += lastLoadedRow.getTotalSizeIncrement();
		}
		return lastRowSizeIncrement;
	}
	
	/**
	 * <p>Indicates if this is the first row of the rowspan cell.</p>
	 * @return true if the remaining rowspan still equals the initial rowspan
	 */
	boolean isFirstRowspanRow() {
		if (mRemainingRowspan == mRowspan) {
			return true;
		}
		return false;
	}
	
}
