/*
 * Breaks a table row across pages by recording its work as stacks of delayed visit actions and
 * replaying them later. breakContainer only chooses a mode: the whole row is rebuilt (it exceeds
 * the breaking size, has break-before, or must keep together), or it is split cell by cell. While
 * the row's cells are visited, delay and visitCellEnd gather each cell's pending actions in
 * mDelayedBreak. They then file them by cell index or give them to a rowspan cell formatter.
 * resolveDelayedActions must run after that visit: it rebuilds every cell as an ACCEPT action, or
 * puts the per-cell stacks between a row START and END and hands them to the base break logic.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class RowBreakManager extends ContentElementBreakManager<PartialFormatterRow> {

	/**
	 * Key in the row START action's user data. Under it sits a copy of the cell actions, taken
	 * before the row START and END are added.
	 */
	public static final String FIRST_ROW_ACTIONS = "FIRST_ROW_ACTIONS";
	/**
	 * Actions for the cell being visited, or for the whole row inside performRowBreak. New actions
	 * go in at index 0, so the top-to-bottom order follows visit order. While null, delay records
	 * nothing.
	 */
	private Stack<DelayedAction> mDelayedBreak;
	/**
	 * Once set, resolveDelayedActions rebuilds the whole row instead of splitting it. Nothing in
	 * this class sets it back to false.
	 */
	private boolean mReformatWholeRow;
	private BreakContainerOptions mBreakOptions = new BreakContainerOptions();
	/**
	 * Set by breakContainer for a rowspan break. The next visitCellEnd of this row's table uses it
	 * and clears it.
	 */
	private boolean mIsRowspanCellBrake;
	/**
	 * Per-cell action stacks, keyed by cell index, filled in visitCellEnd and consumed in
	 * performRowBreak, which then drops the map.
	 */
	private Map<Integer, Stack<DelayedAction>> mDelayedActionsByCellIndex;

	RowBreakManager() {
	}

	/**
	 * Only decides how the row will break; resolveDelayedActions does the work. Example: breaking
	 * size 200 and content size 350 means the row cannot stay here. If it can be moved completely
	 * it is rebuilt whole; otherwise the formatter produces its does-not-fit exception.
	 */
	@Override
	public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options)
			throws DOMVisitorException {

		mBreakOptions = options;
		// A rowspan break skips initBreakContainerEvent. The flag sends the next cell end's
		// actions to the spanning cell's formatter instead of the per-cell map.
		if (options.isRowspanBreak()) {
			mIsRowspanCellBrake = true;
		} else {
			initBreakContainerEvent();
		}

		if (getPartialFormatter().getBreakingSize() < getPartialFormatter().getContentSize()) {

			if (checkCanBreakContainer(false, true)) {
				setReformatWholeRow();
			} else {
				getPartialFormatter().produceContainerDoesNotFitException();
			}

			return DOMVisitorResult.CONTINUE;
		}

		if (getPartialFormatter().isBreakBefore()) {
			setReformatWholeRow();
			return DOMVisitorResult.CONTINUE;
		}

		validateBreakProcess();

		// Keep-together rows move whole. Otherwise the incoming actions are placed beneath
		// whatever is already collected.
		if (getPartialFormatter().isKeepTogether()) {
			setReformatWholeRow();
		} else {
			initDelayedActionsStructures();
			addDelayedBreakActions(actions);
		}

		return DOMVisitorResult.CONTINUE;
	}

	/**
	 * Call only after the row's cells were visited, because performRowBreak reads the per-cell map
	 * that visitCellEnd fills. A whole-row rebuild takes priority over a split.
	 */
	public void resolveDelayedActions() throws DOMVisitorException {

		if (isReformatWholeRow()) {
			reformatWholeRow(mBreakOptions);

		} else if (isBreakContainerEvent()) {
			performRowBreak();
		}
	}

	@Override
	public boolean isBreakContainerEvent() {
		// A row also counts as broken when the rowspan register demands it, or when the whole row
		// is rebuilt.
		return super.isBreakContainerEvent() || getPartialFormatter().getRowspanCellsRegister().isRequiredRowBreak()
				|| isReformatWholeRow();
	}

	private void performRowBreak() throws DOMVisitorException, FormatterException {

		if (getFormatter().isReformatEnabled()) {
			// With reformat enabled, the row-level actions gathered in breakContainer are dropped,
			// and the stack is rebuilt only from the per-cell pieces below.
			mDelayedBreak = null;
		}
		initDelayedActionsStructures();
		// Each cell's actions end up below the previous cell's, so the stack lists cells top to
		// bottom in index order. A cell's actions come from its filed stack if there is one. A
		// rowspan cell without one uses its formatter's rowspan break actions from the register.
		// Any other cell gets an empty START/END pair whose START is marked BROKEN_ELEMENT.
		for (int i = 0; i < getPartialFormatter().getCellFormattersSize(); i++) {

			PartialFormatterCell cellFormatter = getPartialFormatter().getCellFormatter(i);
			if (cellFormatter == null) {
				continue;
			}
			cellFormatter.updateBottomBorderAfterPageBreak();

			Stack<DelayedAction> cellActions = mDelayedActionsByCellIndex.remove(cellFormatter.getCellIndex());
			if (cellActions != null) {
				addDelayedBreakActions(cellActions);
			} else if (cellFormatter instanceof PartialFormatterRowspanCell) {
				RowspanCellsRegister rowspanAware = getPartialFormatter().getRowspanCellsRegister();
				PartialFormatterRowspanCell rowspanCellF = rowspanAware
						.loadRowspanCellFormatterByIndex(cellFormatter.getCellIndex());
				Stack<DelayedAction> rowspanActions = rowspanCellF.getRowspanBreakActions();
				if (rowspanActions != null) {
					addDelayedBreakActions(rowspanActions);
				}

			} else {
				addDelayedBreakFor(cellFormatter, cellFormatter.getElement());
			}

		}
		mDelayedActionsByCellIndex = null;

		// The continuation row's START turns off break-before and keep-together, the two
		// properties breakContainer checks to choose a whole-row rebuild.
		PropertyValues props = new PropertyValues();
		props.put(ContentFlowProperties.BREAK_BEFORE, BreakType.NONE);
		props.put(ContentFlowProperties.KEEP_TOGETHER, Boolean.FALSE);

		Map rowStartUserData = createNamedBreakUserData(props);
		SimpleDelayedAction rowStartAction = new SimpleDelayedAction<PartialFormatterRow>(getElement(), rowStartUserData,
				SimpleDelayedAction.VisitType.START);
		// Stack.clone copies the list but not the actions. Taken here, the copy holds only cell
		// actions, without the row START and END.
		rowStartUserData.put(FIRST_ROW_ACTIONS, mDelayedBreak.clone());

		// Final layout, bottom to top: row END, last cell's actions, …, first cell's actions, row
		// START.
		mDelayedBreak.push(getPartialFormatter().wrap(rowStartAction));
		mDelayedBreak.add(0,
				getPartialFormatter().wrap(new SimpleDelayedAction(getElement(), null, SimpleDelayedAction.VisitType.END)));

		super.breakContainer(mDelayedBreak, mBreakOptions);
	}

	protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, Map userData)
			throws DOMVisitorException {
		return delay(element, SimpleDelayedAction.VisitType.START);
	}

	protected DOMVisitorResult contentElementEnd(DOMVisitor visitor, ContentElement element,
			DOMVisitorResult currentResult) throws DOMVisitorException {
		return delay(element, SimpleDelayedAction.VisitType.END);
	}

	/**
	 * Headers and footers met during the visit are skipped. Unlike other content elements, they
	 * are not recorded as delayed actions.
	 */
	@Override
	public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException {
		return DOMVisitorResult.SKIP_CHILDREN;
	}

	@Override
	public DOMVisitorResult visitTableFooterEnd(TableFooter element, DOMVisitorResult currentResult)
			throws DOMVisitorException {
		return currentResult;
	}

	@Override
	public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException {
		return DOMVisitorResult.SKIP_CHILDREN;
	}

	@Override
	public DOMVisitorResult visitTableHeaderEnd(TableHeader element, DOMVisitorResult currentResult)
			throws DOMVisitorException {
		return currentResult;
	}

	/**
	 * Records the cell's END first. Then, only for a cell of this row's own table (not a nested
	 * one), it files mDelayedBreak and sets it to null, so delay records nothing until a new stack
	 * is started.
	 */
	public DOMVisitorResult visitCellEnd(Cell element, DOMVisitorResult currentResult) throws DOMVisitorException {
		DOMVisitorResult result = delay(element, SimpleDelayedAction.VisitType.END);

		if (element.getParentTable() == getPartialFormatter().getElement().getParentTable()) {
			int currentCellIndex = getPartialFormatter().getCurrentCellIndex();

			// In a rowspan break the gathered actions belong to the spanning cell and are stored
			// on its formatter. Any other formatter type raises a DOMVisitorException wrapping an
			// IllegalStateException.
			if (mIsRowspanCellBrake) {
				PartialFormatterCell cellFormatter = getPartialFormatter().getCellFormatter(currentCellIndex);

				if (!(cellFormatter instanceof PartialFormatterRowspanCell)) {
					Throwable cause = new IllegalStateException(
							"Wrong cell formatter is used. Formatter of cell with rowspan is needed.");
					throw new DOMVisitorException(cause);
				}

				PartialFormatterRowspanCell rowspanCellFormatter = (PartialFormatterRowspanCell) cellFormatter;
				rowspanCellFormatter.setRowspanBreakActions(mDelayedBreak);
				mIsRowspanCellBrake = false;
				mDelayedBreak = null;

			} else if (!isReformatWholeRow()) {
				initDelayedActionsStructures();
				mDelayedActionsByCellIndex.put(currentCellIndex, mDelayedBreak);
				mDelayedBreak = null;
			}
			// Hands formatting back to the row formatter after each cell of its own table.
			getFormatter().setDelegate(getPartialFormatter());
		}
		return result;
	}

	/**
	 * Inserts at the bottom, so later visits come after earlier ones. Each action keeps a backup
	 * of the current part instance path.
	 */
	protected DOMVisitorResult delay(Element element, SimpleDelayedAction.VisitType type) {
		if (mDelayedBreak != null) {
			PartInstancePath.Backup instancePathBackup = getCurrentInstancePathBackup(
					getPartialFormatter().getCurrentInstanceBackup());
			mDelayedBreak.add(0, new SimpleDelayedAction(element, null, type, instancePathBackup));
		}
		return DOMVisitorResult.CONTINUE;
	}

	public void setReformatWholeRow() {
		mReformatWholeRow = true;
	}

	/**
	 * Throws away every cell view and rebuilds the row from scratch. The stack becomes row END,
	 * one ACCEPT action per cell (children skipped) with stored rowspan actions between them, and
	 * row START on top. Spacing before is omitted on the shared options object.
	 */
	private void reformatWholeRow(BreakContainerOptions options) throws DOMVisitorException, FormatterException {

		Stack<DelayedAction> actions = new Stack<>();
		PartialFormatterRow rowFormatter = getPartialFormatter();
		RowView rowView = rowFormatter.getView();
		ViewFactory viewFactory = rowFormatter.getViewFactory();

		for (CellView cellView : rowView.getChildren()) {
			viewFactory.removeWithAllChildren(cellView);
		}

		// END goes in first, so it stays at index 0. CellActionProducer inserts everything else at
		// index 1 and above.
		actions.push(
				rowFormatter.wrap(new SimpleDelayedAction(getElement(), null, SimpleDelayedAction.VisitType.END)));

		PartInstancePath.Backup rowInstancePathBackup = getPartialFormatter().getCurrentInstanceBackup();
		CellActionProducer visitor = new CellActionProducer(true, getCurrentInstancePath(), rowFormatter,
				rowInstancePathBackup, actions);

		rowFormatter.getElement().visitChildren(visitor, null);
		visitor.finish();

		SimpleDelayedAction rowAction = new SimpleDelayedAction<PartialFormatterRow>(getElement(),
				createNamedBreakUserData(options), SimpleDelayedAction.VisitType.START);
		actions.push(rowFormatter.wrap(rowAction));

		options.setShouldOmitSpacingBefore(true);
		super.breakContainer(actions, options);
	}

	/**
	 * Creates only what is missing; existing contents are kept.
	 */
	private void initDelayedActionsStructures() {
		if (mDelayedBreak == null) {
			mDelayedBreak = new Stack<>();
		}

		if (mDelayedActionsByCellIndex == null) {
			mDelayedActionsByCellIndex = new HashMap<>();
		}
	}

	/**
	 * Prepends the whole stack and keeps its own order. Example: mDelayedBreak [a] with actions
	 * [x, y] becomes [x, y, a].
	 */
	private void addDelayedBreakActions(Stack<DelayedAction> actions) {
		for (int i = actions.size() - 1; i >= 0; i--) {
			mDelayedBreak.add(0, actions.get(i));
		}
	}

	/**
	 * START is inserted at 0 before END, which gives [END, START, …], so START lies above END. Its
	 * user data comes from the cell's own break manager.
	 */
	private void addDelayedBreakFor(PartialFormatterCell cellFormatter, Cell cell) {
		PropertyValues props = new PropertyValues();
		props.put(FormattingProcessProperties.BROKEN_ELEMENT, Boolean.TRUE);
		Map userData = cellFormatter.getBreakManager().createNamedBreakUserData(props);
		mDelayedBreak.add(0,
				cellFormatter.wrap(new SimpleDelayedAction(cell, userData, SimpleDelayedAction.VisitType.START)));
		mDelayedBreak
				.add(0, cellFormatter.wrap(new SimpleDelayedAction(cell, null, SimpleDelayedAction.VisitType.END)));
	}

	public boolean isReformatWholeRow() {
		return mReformatWholeRow;
	}

	private Row getElement() {
		return getPartialFormatter().getElement();
	}

	@Override
	public boolean checkCanBreakContainer(boolean manualBreak, boolean moveCompletely) {
		PartialFormatterRow rowFormatter = getPartialFormatter();
		if (moveCompletely && !rowFormatter.hasContentBefore()) {
			return false;
		}
		return super.checkCanBreakContainer(manualBreak, moveCompletely);
	}

	/**
	 * Walks the row's cells once and moves mCellIndex through the row's cell formatters at the
	 * same time. Rowspan formatters found on the way have their stored actions spliced in between
	 * the cell ACCEPT actions.
	 */
	private static class CellActionProducer extends DOMVisitorAdapter {

		private final PartialFormatterRow mRowFormatter;
		private final PartInstancePath.Backup mRowInstancePathBackup;
		private final Stack<DelayedAction> mActions;

		/**
		 * Position in the row's cell formatter list, shared by visitCellStart and finish.
		 */
		private int mCellIndex = 0;

		private CellActionProducer(boolean visitPartInstances, PartInstancePath currentInstancePath,
				PartialFormatterRow rowFormatter, PartInstancePath.Backup rowInstancePathBackup,
				Stack<DelayedAction> actions) {

			super(visitPartInstances, currentInstancePath);
			mRowFormatter = rowFormatter;
			mRowInstancePathBackup = rowInstancePathBackup;
			mActions = actions;
		}

		public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {

			// Consumes rowspan formatters that have stored actions, then stops after one other
			// formatter, or after a rowspan formatter with none. Example: with formatters
			// [R(actions), C, R2(no actions)], the first cell adds R's actions, consumes C, and
			// leaves mCellIndex at 2.
			while (mCellIndex < mRowFormatter.getCellFormattersSize()) {
				PartialFormatterCell cellFormatter = mRowFormatter.getCellFormatter(mCellIndex);
				mCellIndex++;
				if (cellFormatter instanceof PartialFormatterRowspanCell) {
					if (!addRowspanCellActions(cellFormatter)) {
						break;
					}
				} else {
					break;
				}
			}

			SimpleDelayedAction cellAction = new SimpleDelayedAction<PartialFormatterRow>(element, null,
					SimpleDelayedAction.VisitType.ACCEPT, getCurrentInstancePathBackup(mRowInstancePathBackup));
			// Index 1 puts this cell just above row END and below earlier cells, so the
			// top-to-bottom order matches visit order.
			mActions.add(1, mRowFormatter.wrap(cellAction));
			return DOMVisitorResult.SKIP_CHILDREN;
		}

		private boolean addRowspanCellActions(PartialFormatterCell cellFormatter) {
			PartialFormatterRowspanCell cellF = (PartialFormatterRowspanCell) cellFormatter;
			Stack<DelayedAction> actions = cellF.getRowspanBreakActions();
			if (actions == null) {
				return false;
			}

			// Inserts the block at positions 1..n, keeping its own order, just above END and
			// beneath earlier entries.
			for (int i = 0; i < actions.size(); i++) {
				mActions.add(i + 1, actions.get(i));
			}
			return true;
		}

		/**
		 * Picks up rowspan formatters after the last visited cell. Call it after visitChildren,
		 * since it continues from the cell index the visit reached.
		 */
		public void finish() {

			while (mCellIndex < mRowFormatter.getCellFormattersSize()) {
				PartialFormatterCell cellFormatter = mRowFormatter.getCellFormatter(mCellIndex);
				mCellIndex++;
				if (cellFormatter instanceof PartialFormatterRowspanCell) {
					addRowspanCellActions(cellFormatter);
				}
			}
		}
	}
}
