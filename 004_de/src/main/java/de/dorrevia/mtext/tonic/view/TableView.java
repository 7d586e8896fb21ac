/*
 * Represents a table whose rows sit directly under it or inside header and footer children, and
 * answers lookups by grid position. Each lookup builds a fresh visitor that walks the table,
 * counting rows and using Table.RowspanManager to track the column index, so that row and column
 * spans of earlier cells move later cells to the right. The static getCellPosition turns a cell in
 * one piece of a table split over several TableViews into a row index counted across all the
 * pieces. The constructor requests the cleanup context immediately.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TableView extends BoxView {

	TableView(ParentedView aParent) {
		super(aParent);
		needCleanupContext();
	}

	@Override
	public ViewVisitorResult startVisit(ViewVisitor aVisitor, Map aUserData) {
		return aVisitor.visitTableStart(this, aUserData);
	}

	@Override
	public ViewVisitorResult endVisit(ViewVisitor aVisitor, ViewVisitorResult aResult) {
		return aVisitor.visitTableEnd(this, aResult);
	}

	public boolean hasHeader () {
		// Only the first child is checked for a header (and only the last for a footer), and an
		// empty table has neither.
		if (this.getChildCount() == 0){
			return false;
		}
		return ViewPropertiesHandler.isHeader(this.getFirstChild());
	}

	public boolean hasFooter() {
		if (this.getChildCount() == 0) {
			return false;
		}
		return ViewPropertiesHandler.isFooter(this.getLastChild());
	}

	public boolean isLayoutTable() {
		return Boolean.TRUE.equals(getProperty(FormattingProcessProperties.LAYOUT_TABLE));
	}

	public RowView getRowAt(int aIndex) {
		// Looks up the body row by index through column 0 of that row.
		return getRowAt(new Table.TablePosition(0,aIndex));
	}

	public RowView getRowAt(Table.TablePosition aPosition) {
		TableViewElementVisitor visitor = new TableViewElementVisitor();
		List<CellView> cells = visitor.getCells(aPosition, aPosition, this);
		// The row is taken as the parent of the first cell found, and null is returned when no
		// cell covers that position.
		return Utils.isEmpty(cells) ? null : cells.get(0).getParent();
	}

	public int getRowIndex(RowView aRow) {
		TableViewPositionVisitor visitor = new TableViewPositionVisitor();
		return visitor.getRowPosition(aRow, this);
	}

	public Table.TablePosition getCellPosition(CellView aCell) {
		TableViewPositionVisitor visitor = new TableViewPositionVisitor();
		return visitor.getCellPosition(aCell, this);
	}

	public List<CellView> getCells(Table.TablePosition aStart, Table.TablePosition aEnd) {
		TableViewElementVisitor visitor = new TableViewElementVisitor();
		return visitor.getCells(aStart, aEnd, this);
	}

	public int getRowCount() {
		return new TableViewRowCounter().getRowCount(this);
	}

	public static Table.TablePosition getCellPosition(List<TableView> aTables, CellView aCell) {
		// The grandparent of a cell is either the table or a header/footer section whose parent is
		// the table.
		ParentedView rowParent = aCell.getParent().getParent();
		if (rowParent instanceof TableView) {
			TableView table = (TableView) rowParent;
			int tableIndex = aTables.indexOf(table);
			// For later pieces, the body rows of all earlier pieces are added, minus one for each
			// row continued across a boundary. For example, if the previous piece has 5 body rows
			// and its last row continues here, local row 0 becomes row 4.
			if (tableIndex > 0) {
				TableViewNonHeaderFooterRowCounter counter = new TableViewNonHeaderFooterRowCounter();
				int rows = 0;
				for (int i=0; i<tableIndex; i++) {
					TableView t = aTables.get(i);
					rows += counter.getRowCount(t);
					if (hasBrokenRow(t, aTables.get(i + 1))) {
						rows--;
					}
				}
				Table.TablePosition position = table.getCellPosition(aCell);
				return new Table.TablePosition(position.getColumn(), rows +position.getRow());
			} else {
				return table.getCellPosition(aCell);
			}

		} else {
			TableView table1 = (TableView) rowParent.getParent();
			return table1.getCellPosition(aCell);
		}
	}

	// A row is broken when the last non-footer child of the first piece and the first non-header
	// child of the second piece have the same element id; a missing id counts as not broken.
	private static boolean hasBrokenRow(TableView aTable1, TableView aTable2) {
		// Last row before footer
		ParentedView lastRow = null;
		for (int i = aTable1.getChildCount()-1; i>0; i--) {
			ParentedView view = aTable1.getChild(i);
			if (!ViewPropertiesHandler.isFooter(view)) {
				lastRow = view;
				break;
			}
		}
		if (lastRow == null || lastRow.getElementId() == null) {
			return false;
		}

		// First row after header
		for (int i = 0; i<aTable2.getChildCount(); i++) {
			ParentedView view = aTable2.getChild(i);
			if (!ViewPropertiesHandler.isHeader(view)) {
				return lastRow.getElementId().equals(view.getElementId());
			}
		}

		return false;
	}

	// Walks the table until it reaches the target row (when no cell is set) or the target cell,
	// then aborts, leaving mRowIndex and the manager's column index at that spot. Its state is
	// never reset, so each lookup needs a new instance.
	private static class TableViewPositionVisitor extends ViewVisitorAdapter {
		private final Table.RowspanManager mRowspanManager = new Table.RowspanManager();
		private TableView mTable;
		private RowView mRow;
		private CellView mCell;
		private int mRowIndex = -1;

		int getRowPosition(RowView aRow, TableView aTable) {
			mRow = aRow;
			mTable = aTable;
			aTable.accept(this, null);
			return mRowIndex;
		}

		Table.TablePosition getCellPosition(CellView aCell, TableView aTable) {
			mCell = aCell;
			mRow = (RowView)aCell.getParent();
			mTable = aTable;
			aTable.accept(this, null);
			// Header and footer rows are counted only within their own section, so the result is
			// marked with the section kind.
			if (mRow.isHeaderOrFooter()) {
				return ViewPropertiesHandler.isHeader(mRow.getParent()) ?
						Table.TablePosition.headerPosition(mRowspanManager.getColumnIndex(), mRowIndex) :
						Table.TablePosition.footerPosition(mRowspanManager.getColumnIndex(), mRowIndex);
			} else {
				return new Table.TablePosition(mRowspanManager.getColumnIndex(), mRowIndex);
			}
		}

		@Override
		public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView aElement, Map aUserData) {
			// Only the section of the same element type as the target row's parent is entered, so
			// other sections do not add to the row count.
			if (ViewPropertiesHandler.getElementType(mRow.getParent()) == ViewPropertiesHandler.getElementType(aElement)) {
				return super.visitHeaderFooterStart(aElement, aUserData);
			} else {
				return ViewVisitorResult.SKIP_CHILDREN;
			}
		}

		@Override
		public ViewVisitorResult visitRowStart(RowView aElement, Map aUserData) {
			// Skip other header/footer rows
			if (mRow.isHeaderOrFooter() && aElement.getParent() == mTable) {
				return ViewVisitorResult.SKIP_CHILDREN;
			}

			// Resetting the column to -1 makes the first incColumnIndex give 0, and
			// decreaseRowspans ages the spans left by earlier rows.
			mRowspanManager.setColumnIndex(-1);
			mRowIndex++;
			mRowspanManager.decreaseRowspans();
			if (aElement == mRow && mCell == null) {
				return ViewVisitorResult.ABORT;
			}

			return super.visitRowStart(aElement, aUserData);
		}

		@Override
		public ViewVisitorResult visitCellStart(CellView aElement, Map aUserData) {
			mRowspanManager.incColumnIndex();
			mRowspanManager.checkRowspans();

			if (aElement == mCell) {
				return ViewVisitorResult.ABORT;
			}

			// Spans of cells before the target are recorded so that later cells and rows step past
			// the columns they cover.
			mRowspanManager.addSpans(
					ViewPropertiesHandler.getRowspan(aElement),
					ViewPropertiesHandler.getColspan(aElement));
			return ViewVisitorResult.SKIP_CHILDREN;
		}
	}


	private static class TableViewElementVisitor extends ViewVisitorAdapter {

		private final Table.RowspanManager mRowspanManager = new Table.RowspanManager();
		private Table.TablePosition mStart;
		private Table.TablePosition mEnd;
		private int mRowIndex = -1;
		private TableView mTable;
		private final List<CellView> mCells = new ArrayList<>();


		/**
		 * Collects, in walk order, each cell whose spanned area overlaps the rectangle from aStart
		 * to aEnd.
		 */
		List<CellView> getCells(Table.TablePosition aStart, Table.TablePosition aEnd, TableView aElement) {
			mStart = aStart;
			mEnd = aEnd;
			mTable = aElement;
			aElement.accept(this, null);
			return mCells;
		}

		@Override
		public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView aElement, Map aUserData) {
			if (mStart.isHeader() && ViewPropertiesHandler.isHeader(aElement) ||
			    mStart.isFooter() && ViewPropertiesHandler.isFooter(aElement)) {

				return super.visitHeaderFooterStart(aElement, aUserData);
			} else {
				return ViewVisitorResult.SKIP_CHILDREN;
			}
		}

		@Override
		public ViewVisitorResult visitRowStart(RowView aElement, Map aUserData) {
			// Skip other header/footer rows
			if (mStart.isHeaderOrFooter() && aElement.getParent() == mTable) {
				return ViewVisitorResult.SKIP_CHILDREN;
			}

			mRowspanManager.setColumnIndex(-1);
			mRowIndex++;
			mRowspanManager.decreaseRowspans();

			// Once the walk passes the last requested row, no later cell can qualify.
			if (mRowIndex > mEnd.getRow()) {
				return ViewVisitorResult.ABORT;
			}

			return super.visitRowStart(aElement, aUserData);
		}

		@Override
		public ViewVisitorResult visitCellStart(CellView aElement, Map aUserData) {
			mRowspanManager.incColumnIndex();
			int columnIndex = mRowspanManager.checkRowspans();

			// Spans are kept as the count of extra rows or columns, so a colspan of 1 becomes 0.
			int colspan = ViewPropertiesHandler.getColspan(aElement)-1;
			if (columnIndex <= mEnd.getColumn()) {
				int rowspan = ViewPropertiesHandler.getRowspan(aElement)-1;
				mRowspanManager.addSpans(rowspan+1, colspan+1);

				// A cell overlaps when its last covered row and column reach the start. For
				// example, a cell at row 1 with a rowspan of 3 covers rows 1 to 3 and is included
				// for a start row of 2.
				if (mRowIndex + rowspan < mStart.getRow() || columnIndex + colspan < mStart.getColumn()) {
					// cell outside requested range
				} else {
					mCells.add(aElement);
				}
			}

			return ViewVisitorResult.SKIP_CHILDREN;
		}

	}

	// Counts each RowView that the walk reaches, skipping the cells inside the rows.
	private static class TableViewRowCounter extends ViewVisitorAdapter {
		private int mCounter;

		int getRowCount(ParentedView aElement) {
			mCounter = 0;
			aElement.accept(this, null);
			return mCounter;
		}

		@Override
		public ViewVisitorResult visitRowStart(RowView aElement, Map aUserData) {
			mCounter++;
			return ViewVisitorResult.SKIP_CHILDREN;
		}
	}


	// Skips the header and footer sections, so only body rows are counted.
	private static class TableViewNonHeaderFooterRowCounter extends TableViewRowCounter {

		@Override
		public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView aElement, Map aUserData) {
			return ViewVisitorResult.SKIP_CHILDREN;
		}
	}
}
