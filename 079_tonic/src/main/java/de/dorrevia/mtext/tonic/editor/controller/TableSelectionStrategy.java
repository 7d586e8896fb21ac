/*
 * Turns two caret positions inside tables into a rectangular block of selected cell views. Callers
 * enter through evaluateSelection, handleSelection or continueInSelection. All three resolve an
 * outer table with findOuterTable and map each caret to a cell with getSelectionCell, which may
 * walk neighbouring rows through the shared TableVisitor. isIllegalTableSelection then validates
 * the pair. evaluateTableSelection builds the column and row rectangle across every view of the
 * table and syncs it into the inherited mSelectedViews, firing add and remove events. The last end
 * cell and the previous column bounds persist between calls, and removeSelection resets them.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.HeaderFooterView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.ViewVisitor;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

class TableSelectionStrategy extends AbstractSelectionStrategy {

	/** The name of this strategy */
	public static final String NAME = "TableSelectionStrategy";

	/**
	 * Stateful and reused for every row search; findNextView resets its fields on each call, so a
	 * search must not start while another is running.
	 */
	private final TableVisitor mVisitor = new TableVisitor();

	/**
	 * End cell of the last evaluateSelection; handleSelection uses it as the end cell when both
	 * carets sit in the same cell.
	 */
	private CellView mCurrentCellView;

	/**
	 * -1 means no earlier column range exists; checkColumns compares these bounds against the new
	 * ones to detect a shrinking selection.
	 */
	private int mMinColumn = -1;

	private int mMaxColumn = -1;

	TableSelectionStrategy(TextSelectionHandler handler) {
		super(handler);
	}

	/** {@inheritDoc} */
	@Override
	public void evaluateSelection(CaretPosition start, CaretPosition end, boolean textSelection, String direction) {
		TableView startTable = findOuterTable(start, end);
		ContentView startContentView = start.getContentView();

		boolean headerFooter = isHeaderFooterSelection(startContentView);
		CellView startCell = getSelectionCell(startTable, startContentView, true, textSelection, headerFooter);
		CellView endCell = getSelectionCell(startTable, end.getContentView(), false, textSelection, headerFooter);

		// The end cell doubles as the caret cell, so it must also contain a content view for the
		// selection to be kept.
		if (isIllegalTableSelection(startCell, endCell, endCell)) {
			removeSelection();
			return;
		}

		mCurrentCellView = endCell;

		// The result decides in evaluateTableSelection whether start and end keep their order or
		// are swapped.
		boolean rightToLeft = mHandler.compareViewPositions(startCell, endCell);

		evaluateTableSelection(startCell, endCell, rightToLeft);
	}

	private TableView findOuterTable(CaretPosition start, CaretPosition end) {
		// With a collapsed caret, a collapsed table selection on a cell takes precedence, so the
		// table around that cell's view is used.
		if (start.equals(end)) {
			TableView outerTable = findSingleCellOuterTable(start, mHandler.getTextSelection());
			if (outerTable != null) {
				return outerTable;
			}
		}

		TableView startTable = ViewFinder.getParentTableView(start.getContentView());
		TableView endTable = ViewFinder.getParentTableView(end.getContentView());
		if (startTable == endTable) {
			return startTable;
		}

		// start table may be inside of end table - in this case end table is the outer table
		TableView candidate = ViewFinder.getParentTableView(startTable.getParent());
		// Walks up from the start table; if the end table encloses it, the end table wins,
		// otherwise the start table is returned even when the tables are unrelated.
		while (candidate != null) {
			if (candidate == endTable) {
				return endTable;
			}
			candidate = ViewFinder.getParentTableView(candidate.getParent());
		}
		return startTable;
	}

	private TableView findSingleCellOuterTable(CaretPosition start, TextSelection textSelection) {
		if (textSelection != null) {
			if (textSelection.getStartPosition().equals(textSelection.getEndPosition())) {
				if (textSelection.isTableSelection(mHandler.getController().getDocument())) {
					// The cast relies on isTableSelection having confirmed that the start position
					// resolves to a cell.
					Cell cell = (Cell) textSelection.getStartPosition().resolve(mHandler.getController().getDocument());
					List<CellView> cellViews = (List<CellView>) mHandler.getController().getElementViews(cell);
					// Climbs from the caret through the enclosing cells until one is a view of the
					// selected cell, so a caret inside a nested table still maps to the selected
					// cell's table.
					CellView cellView = ViewFinder.getParentCellView(start.getContentView());
					while (cellView != null) {
						if (cellViews.contains(cellView)) {
							// inside of a cell
							return ViewFinder.getParentTableView(cellView);
						}
						cellView = ViewFinder.getParentCellView(cellView.getParent());
					}
				}
			}
		}
		return null;
	}

	private boolean isHeaderFooterSelection(ParentedView startContentView) {
		return ViewFinder.getParentView(startContentView, HeaderFooterView.class) != null;
	}

	private CellView getSelectionCell(TableView tableView, ContentView contentView, boolean start, boolean textSelection,
			boolean headerFooter) {
		Controller controller = mHandler.getController();
		Table table = (Table) controller.getElementInfo(tableView).getElement();
		// The caret's cell may belong to a nested table, so it is lifted to the enclosing cell of
		// the target table first.
		CellView origCellView = skipNestedTables(table, ViewFinder.getParentCellView(contentView));
		CellView cellView = origCellView;
		RowView row = (RowView) cellView.getParent();
		// The position in the row is reused for the other rows visited below.
		int index = row.getChildIndex(cellView);

		// next is true when start and textSelection agree. For example, start=true with
		// textSelection=false gives false. It sets both the search direction and whether the first
		// or last view of the cell is taken.
		boolean next = start ^ textSelection ? false : true;

		do {
			// A row is skipped when its header/footer state differs from the selection's, or, for
			// header/footer selections, when it lies in another table view or another
			// header/footer element.
			if (headerFooter != row.isHeaderOrFooter() || headerFooter && (tableView != ViewFinder.getParentView(row, TableView.class) || isDifferentElement(row))) {
				// no headerfooter and header- or footer row found or table has changed or headerfooter row has changed
				row = mVisitor.findNextView(table, row, next);
				// No more rows in that direction, so the method falls through and returns null.
				if (row == null) {
					break;
				}
				continue;
			}
			// Clamps for shorter rows: index 4 in a row of 3 cells becomes 2.
			if (index >= row.getChildCount()) {
				index = row.getChildCount() - 1;
			}
			cellView = row.getChild(index);
			// Header and footer rows return the row's own view, without mapping to the element's
			// other views.
			if (headerFooter) {
				return cellView;
			}
			List<ParentedView> views = (List<ParentedView>) controller.getElementViews(controller.getElementInfo(cellView).getElement(),
					controller.getPartInstance(cellView));
			// Picks the first or last of the cell element's views in the same part instance,
			// depending on the search direction.
			cellView = (CellView) (next ? views.get(0) : views.get(views.size() - 1));
			return cellView;
		} while (true);
		return null;
	}

	/**
	 * @return <code>true</code>, if the parent <code>HeaderFooterView</code> is not contained in the current selection path.
	 */
	private boolean isDifferentElement(RowView row) {
		// check for different header-footer element
		if (!Utils.isEmpty(mSelectedViews)) {
			// selection not empty
			HeaderFooterView startView = ViewFinder.getParentView(mSelectedViews.get(0), HeaderFooterView.class);
			if (startView == null) {
				// no headerfooter selection
				return false;
			}
			HeaderFooterView headerFooterView = ViewFinder.getParentView(row, HeaderFooterView.class);
			// A row counts as different only when its header/footer view is neither the same
			// object nor at an equal view tree position.
			return startView != headerFooterView && !new ViewTreePosition(startView).equals(new ViewTreePosition(headerFooterView));
		}
		return false;
	}

	/**
	 * Climbs from the given cell through its enclosing table views until the table view's element
	 * is the given table. If it runs out of enclosing cells, it returns the outermost cell
	 * reached. A null table returns the cell unchanged.
	 */
	private CellView skipNestedTables(Table table, CellView origCellView) {
		Controller controller = mHandler.getController();
		if (table != null) {
			Table nestedTable;
			CellView cellView = origCellView;
			TableView tableView = ViewFinder.getParentTableView(cellView);
			while (table != (nestedTable = (Table) controller.getElementInfo(tableView).getElement())) {
				CellView parent = ViewFinder.getParentCellView(tableView);
				if (parent == null) {
					return cellView;
				} else {
					cellView = parent;
				}
				tableView = ViewFinder.getParentTableView(cellView);
			}
			return cellView;
		}
		return origCellView;
	}

	private boolean isIllegalTableSelection(CellView startCell, CellView endCell, CellView caretCell) {
		// Null cells or an empty caret cell make the selection illegal.
		if (startCell == null || endCell == null || caretCell == null || caretCell.isEmpty()) {
			return true;
		}
		// The caret must be placeable at the first content view of the caret cell.
		if (ViewFinder.findContentView(caretCell, 0, 0, true) == null) {
			return true;
		}

		// Despite its name, this is the start cell's row; only for header/footer rows must the end
		// cell lie in the same table element.
		RowView headerFooter = ViewFinder.getParentView(startCell, RowView.class);
		Controller controller = mHandler.getController();
		Table table = (Table) controller.getElementInfo(ViewFinder.getParentTableView(headerFooter)).getElement();
		if (headerFooter.isHeaderOrFooter()) {
			TableView endTable = ViewFinder.getParentTableView(endCell);
			if (table != controller.getElementInfo(endTable).getElement()) {
				return true;
			}
		}
		return false;
	}

	private void evaluateTableSelection(CellView start, CellView end, boolean rightToLeft) {
		Controller controller = mHandler.getController();

		CellView startCell;
		CellView endCell;
		// When rightToLeft is false, the cells are swapped so the rectangle is always built from
		// startCell to endCell.
		if (rightToLeft) {
			startCell = start;
			endCell = end;
		} else {
			startCell = end;
			endCell = start;
		}

		TableView startTable = ViewFinder.getParentTableView(startCell);
		TableView endTable = ViewFinder.getParentTableView(endCell);

		Table.TablePosition startPosition = startTable.getCellPosition(startCell);
		Table.TablePosition endPosition = endTable.getCellPosition(endCell);

		Controller.ElementInfo startTableElementInfo = controller.getElementInfo(startTable);
		Table table = (Table) startTableElementInfo.getElement();
		// One table element may have several views; the loop covers the views from the start
		// view's index to the end view's index, and covers none if the start view comes later.
		List<TableView> tables = (List<TableView>) controller.getElementViews(table);

		// Column spans widen the range. With start at column 1 and colspan 2, and end at column 3
		// and colspan 1, the range is minCol=1 and maxCol=max(2,3)=3.
		int minCol = Math.min(startPosition.getColumn(), endPosition.getColumn());
		int maxCol = Math.max(startPosition.getColumn() + ViewPropertiesHandler.getColspan(startCell) - 1, endPosition.getColumn()
				+ ViewPropertiesHandler.getColspan(endCell) - 1);

		List<CellView> newSelection = new ArrayList<CellView>();
		for (int i = tables.indexOf(startTable), endIndex = tables.indexOf(endTable); i <= endIndex; i++) {
			TableView current = tables.get(i);
			// The first view starts at the start row, the last view ends at the end row, and views
			// in between contribute all their rows.
			int fromRow = 0;
			int toRow = Integer.MAX_VALUE;
			if (current == startTable) {
				fromRow = startPosition.getRow();
			}
			if (current == endTable) {
				toRow = endPosition.getRow();
			}
			newSelection.addAll(current.getCells(Table.TablePosition.from(startPosition, minCol, fromRow), Table.TablePosition.from(startPosition,
					maxCol, toRow)));
		}

		// This must run before updateSelection, because removeColumns tests the already stored
		// bounds.
		boolean removeColumns = checkColumns(minCol, maxCol);
		if (removeColumns) {
			removeColumns();
		}
		updateSelection(newSelection);

	}

	/**
	 * Reports a shrink when one edge stays and the other moves inward. For example, the range 1..4
	 * becoming 1..3 returns true, while growing or moving both edges returns false. The new bounds
	 * are always stored.
	 */
	private boolean checkColumns(int minCol, int maxCol) {
		boolean removeColumns = false;
		if (mMinColumn == -1) {
			// empty
		} else if (mMinColumn == minCol && mMaxColumn > maxCol) {
			// column removed
			removeColumns = true;
		} else if (mMaxColumn == maxCol && mMinColumn < minCol) {
			// column removed
			removeColumns = true;
		}
		mMinColumn = minCol;
		mMaxColumn = maxCol;
		// minCol <= maxCol
		return removeColumns;
	}

	private void removeColumns() {
		CellView cell;
		for (ListIterator<ParentedView> iter = mSelectedViews.listIterator(); iter.hasNext();) {
			cell = (CellView) iter.next();
			Table.TablePosition position = ViewFinder.getParentTableView(cell).getCellPosition(cell);
			if (position.getColumn() < mMinColumn || position.getColumn() > mMaxColumn) {
				// column removed
				getSelectionHandler().fireTextSelectionViewRemoved(mSelectedViews.indexOf(cell));
				iter.remove();
			}
		}
	}

	/**
	 * Only the first selected view missing from the new selection is handled. If it is at index 0,
	 * the whole selection is removed, including the column bounds and the current cell. Otherwise
	 * the inherited index variant is used.
	 */
	private void updateSelection(List<CellView> newSelection) {
		for (ParentedView view : mSelectedViews) {
			if (newSelection.contains(view)) {
				continue;
			}
			int index = mSelectedViews.indexOf(view);
			if (index == 0) {
				removeSelection();
			} else {
				removeSelection(index);
			}
			break;
		}
		// new cells not in current selection
		for (CellView cell : newSelection) {
			if (!mSelectedViews.contains(cell)) {
				getSelectionHandler().fireTextSelectionViewAdded(createSelectionInfo(cell, newSelection.indexOf(cell)));
			}
		}
		mSelectedViews.clear();
		mSelectedViews.addAll(newSelection);
	}

	/** {@inheritDoc} */
	@Override
	public void continueInSelection(TreePosition start, CaretPosition oldCaretPosition, TreePosition end,
			CaretPosition newCaretPosition) {

		Controller controller = mHandler.getController();

		boolean textSelection = mHandler.getSelectionDirection(oldCaretPosition, newCaretPosition);
		// Only moves that still form a table selection are processed; other moves leave the state
		// untouched.
		if (mHandler.getSelectionType(oldCaretPosition.getContentView(), newCaretPosition.getContentView()) != TextSelectionHandler.SelectionType.TABLE_SELECTION) {
			return;
		}

		boolean headerFooter = isHeaderFooterSelection(oldCaretPosition.getContentView());
		TableView table = findOuterTable(oldCaretPosition, newCaretPosition);
		CellView startCell = getSelectionCell(table, oldCaretPosition.getContentView(), true, textSelection, headerFooter);
		CellView endCell = getSelectionCell(table, newCaretPosition.getContentView(), false, textSelection, headerFooter);
		if (isIllegalTableSelection(startCell, endCell, endCell)) {
			return;
		}

		// textSelection orders the two elements, so the TextSelection runs from the start cell
		// when true and from the end cell when false.
		Controller.ElementInfo startInfo = controller.getElementInfo(textSelection ? startCell : endCell);
		Controller.ElementInfo endInfo = controller.getElementInfo(textSelection ? endCell : startCell);
		// The repeated view index comes from the old caret's content view, before the handler
		// applies the selection.
		controller.getCaret().setRepeatedViewIndex(controller.getContentViewIndex(oldCaretPosition.getContentView()));
		mHandler.handleTextSelection(
				new TextSelection(new TreePosition(startInfo.getElement()), new TreePosition(endInfo.getElement()), textSelection, startInfo
						.getCurrentInstance(), endInfo.getCurrentInstance()), newCaretPosition);
	}

	/** {@inheritDoc} */
	@Override
	public void handleSelection(CaretPosition start, CaretPosition end) {
		Controller controller = mHandler.getController();
		// Both carets must lie inside cells; otherwise the selection is dropped and the caret
		// returns to start.
		if (ViewFinder.getParentCellView(start.getContentView()) == null || ViewFinder.getParentCellView(end.getContentView()) == null) {
			// start or end outside of a cell
			removeSelection();
			controller.setCaretPosition(start, false);
			return;
		}

		boolean textSelection = mHandler.getSelectionDirection(start, end);
		boolean headerFooter = isHeaderFooterSelection(start.getContentView());
		TableView table = findOuterTable(start, end);
		CellView startCell = getSelectionCell(table, start.getContentView(), true, textSelection, headerFooter);
		// When no matching row is found, the caret's own cell serves as the start.
		startCell = startCell == null ? ViewFinder.getParentCellView(start.getContentView()) : startCell;

		CellView endCell;
		if (mHandler.getSelectionType(start.getContentView(), end.getContentView()) == TextSelectionHandler.SelectionType.TABLE_SELECTION) {
			endCell = getSelectionCell(table, end.getContentView(), false, textSelection, headerFooter);
		} else {
			// selection in same cell
			endCell = mCurrentCellView == null ? startCell : mCurrentCellView;
			textSelection = mHandler.compareViewPositions(startCell, endCell);
		}

		if (startCell == null || endCell == null) {
			// no selection cell found - revert
			removeSelection();
			controller.setCaretPosition(start, false);
			return;
		}

		Controller.ElementInfo startInfo = controller.getElementInfo(textSelection ? startCell : endCell);
		Controller.ElementInfo endInfo = controller.getElementInfo(textSelection ? endCell : startCell);

		AbstractPartInstance endSelectionPartInstance = null;
		if (textSelection) {
			endSelectionPartInstance = endInfo.getCurrentInstance();
		} else {
			endSelectionPartInstance = startInfo.getCurrentInstance();
		}

		// In both branches the part instance is endCell's own, because endCell's info sits in
		// endInfo when textSelection is true and in startInfo otherwise. Its first view becomes
		// the caret cell, except for header/footer selections.
		CellView caretCellView = (headerFooter ? endCell : (CellView) controller.getElementViews(controller.getElementInfo(endCell).getElement(),
				endSelectionPartInstance).get(0));

		if (isIllegalTableSelection(startCell, endCell, caretCellView)) {
			removeSelection();
			controller.setCaretPosition(start, false);
		} else {
			// The caret goes to the first content view of the caret cell, at offset 0,0.
			mHandler.handleTextSelection(
					new TextSelection(new TreePosition(startInfo.getElement()), new TreePosition(endInfo.getElement()), textSelection, startInfo
							.getCurrentInstance(), endInfo.getCurrentInstance()), new CaretPosition(ViewFinder.findContentView(caretCellView, 0,
							0, true), 0, 0));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeSelection() {
		// Clears the column bounds and the current cell, so the next evaluation starts without
		// history.
		mMinColumn = -1;
		mMaxColumn = -1;

		mCurrentCellView = null;

		super.removeSelection();
	}

	/** {@inheritDoc} */
	@Override
	public List<Par> getSelectedPars(TextSelection textSelection) {
		final List<Par> parList = new ArrayList<Par>();
		List<Cell> cells = textSelection.getSelectedCells(mHandler.getController().getRoot());
		// A null cell list yields an empty result.
		if (cells != null) {
			// SKIP_CHILDREN stops the search below each found paragraph; an exception from one
			// cell is logged and the remaining cells are still visited.
			DOMVisitor visitor = new DOMVisitorAdapter(false, null) {
				/** {@inheritDoc} */
				public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
					parList.add(element);
					return DOMVisitorResult.SKIP_CHILDREN;
				}
			};
			for (Cell cell : cells) {
				try {
					cell.accept(visitor, null);
				} catch (DOMVisitorException e) {
					StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
				}
			}
		}
		return parList;
	}

	/** {@inheritDoc} */
	@Override
	public List<Span> getSelectedSpans(TextSelection textSelection, boolean includeIncomplete) {
		final List<Span> spanList = new ArrayList<Span>();
		List<Cell> cells = textSelection.getSelectedCells(mHandler.getController().getRoot());
		if (cells != null) {
			// Collects spans the same way getSelectedPars collects paragraphs, without descending
			// below a found span.
			DOMVisitor visitor = new DOMVisitorAdapter(false, null) {

				@Override
				public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
					spanList.add(element);
					return DOMVisitorResult.SKIP_CHILDREN;
				}
			};
			for (Cell cell : cells) {
				try {
					cell.accept(visitor, null);
				} catch (DOMVisitorException e) {
					StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
				}
			}
		}
		return spanList;
	}

	/** {@inheritDoc} */
	@Override
	public List<ContentView> getSelectedContentViews() {
		List<ContentView> viewList = new ArrayList<ContentView>();
		if (mSelectedViews.isEmpty()) {
			return viewList;
		}

		for (ParentedView view : mSelectedViews) {
			CellView cell = (CellView) view;
			// For right-to-left cells the walk starts at the largest x position and ends at x 0,
			// so the content is taken in reading order.
			boolean skipRTL = cell.isRtl();
			ContentView current = ViewFinder.findContentView(cell, skipRTL ? Integer.MAX_VALUE : 0, 0, false);
			ContentView last = ViewFinder.findContentView(cell, skipRTL ? 0 : Integer.MAX_VALUE, Integer.MAX_VALUE, false);
			// A cell without a last content view contributes nothing.
			if (last != null) {
				// Stops at the last view, or earlier if no next view is found; the last view is
				// added in either case.
				while (current != null && current != last) {
					viewList.add(current);
					current = ViewFinder.findNextView(cell, current, true);
				}
				viewList.add(last);
			}
		}
		return viewList;
	}

	List<Cell> getSelectedCells() {
		Controller controller = mHandler.getController();
		List<Cell> result = new ArrayList<Cell>();
		for (ParentedView view : mSelectedViews) {
			Cell cell = (Cell) controller.getElementInfo(view).getElement();
			// Several views can map to the same cell element, so duplicates are dropped.
			if (!result.contains(cell)) {
				result.add(cell);
			}
		}
		return result;
	}

	private ElementSelectionViewInfo createSelectionInfo(CellView cellView, int index) {
		Point sizeProperty = ViewPropertiesHandler.getSizeProperty(cellView);
		// The selection marker spans from 0 to the cell's width, taken from the x of its size
		// property.
		return new ElementSelectionViewInfo(cellView, 0, sizeProperty.getX(), index);
	}

	/** {@inheritDoc} */
	@Override
	public String name() {
		return NAME;
	}

	/**
	 * <code>ViewVisitor</code> to find the next or previous view.
	 */
	private class TableVisitor extends ViewVisitorAdapter implements ViewVisitor {

		/** the <code>View</code>, to find the next view of */
		private ParentedView mOriginal;
		/** the last visited <code>View</code> of the same class */
		private ParentedView mPrevious;
		/** the found <code>View</code> */
		private ParentedView mResult;
		private boolean mForward;
		private Table mTable;
		private boolean mTableFound;

		/**
		 * Finds the next <code>ParentedView</code> of the same class as the original one in the same document.
		 * 
		 * @param original the current view
		 * @param forward <code>true</code>, to find the next view, <code>false</code> for the previous one.
		 * @return the next/previous view or <code>null</code>, if no next/previous view exists.
		 */
		@SuppressWarnings("unchecked")
		<T extends ParentedView> T findNextView(Table table, T original, boolean forward) {
			// All search state is reset so the visitor can be reused for each lookup.
			mTable = table;
			mOriginal = original;
			mForward = forward;
			mPrevious = null;
			mResult = null;
			mTableFound = false;
			ParentedView docview = original;
			// The traversal runs from the document root, so any row or cell in the document can be
			// reached.
			while (!(docview instanceof DocumentView)) {
				docview = docview.getParent();
			}
			docview.accept(this, null);
			return (T) mResult;
		}

		private ViewVisitorResult checkElement(ParentedView viewToCheck) {
			// Only views of the original's exact class count, for example only rows when searching
			// from a row.
			if (mOriginal.getClass() != viewToCheck.getClass()) {
				return ViewVisitorResult.CONTINUE;
			}
			if (mForward) {
				// Forward searches take the first same-class view visited right after the
				// original.
				if (mOriginal.equals(mPrevious)) {
					// found next
					mResult = viewToCheck;
					return ViewVisitorResult.ABORT;
				}
			} else {
				// Backward searches take the view visited just before the original; this is null
				// if the original comes first.
				if (mOriginal.equals(viewToCheck)) {
					// found previous
					mResult = mPrevious;
					return ViewVisitorResult.ABORT;
				}
			}
			mPrevious = viewToCheck;
			return ViewVisitorResult.CONTINUE;
		}

		/** {@inheritDoc} */
		public ViewVisitorResult visitCellStart(CellView element, Map userData) {
			return checkElement(element);
		}

		/** {@inheritDoc} */
		@Override
		public ViewVisitorResult visitRowStart(RowView element, Map userData) {
			return checkElement(element);
		}

		/** {@inheritDoc} */
		public ViewVisitorResult visitTableStart(TableView table, Map userData) {
			Controller controller = mHandler.getController();
			Table tableElement = (Table) controller.getElementInfo(table).getElement();
			// Before the target table is reached, other tables are entered only if they contain
			// it; afterwards, tables of other elements are skipped, so rows of nested tables are
			// never matched.
			if (mTableFound) {
				if (tableElement != mTable) {
					// new table found - skip
					return ViewVisitorResult.SKIP_CHILDREN;
				}
			} else if (tableElement == mTable) {
				// original table found
				mTableFound = true;
			} else if (!checkTableInTable(tableElement, mTable)) {
				return ViewVisitorResult.SKIP_CHILDREN;
			}
			return ViewVisitorResult.CONTINUE;
		}

		private boolean checkTableInTable(Table current, Table toFind) {
			TreePosition currentPosition = new TreePosition(current);
			TreePosition parent = TreePosition.getClosestCommonParent(currentPosition, new TreePosition(toFind));
			// True when the common parent equals current's own path, so current contains toFind or
			// is toFind.
			return currentPosition.length() == parent.length();
		}
	}
}
