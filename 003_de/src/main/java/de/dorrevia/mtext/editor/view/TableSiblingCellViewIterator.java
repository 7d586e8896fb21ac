/*
 * Iterates over the cells of the row just after or just before a given cell's row whose horizontal
 * extent overlaps that cell. The constructor finds the sibling row through the table view and
 * moves the index to the first overlapping cell. hasNext skips children that are not cells and
 * tests overlap, and next returns the current child and advances. Iteration ends at the first cell
 * that does not overlap.
 */
package de.dorrevia.mtext.editor.view;

import java.util.Iterator;

/**
 * Iterator to walk over sibling table cell views.
 *
 */
public class TableSiblingCellViewIterator implements Iterator<TableCellView> {
	
	private final TableRowView mSiblingRow;
	
	private final TableCellView mCellView;
	
	private int mCurrentSiblingCellViewIndex = 0;
	
	/**
	 * next true selects the following row and false the preceding one; with no such row the
	 * iterator is empty.
	 */
	public TableSiblingCellViewIterator(TableCellView cellView, boolean next) {
		mCellView = cellView;
		TableView tableView = (TableView) cellView.getParent().getParent();
		mSiblingRow = next ? ((TableRowView) tableView.getNextSameClassSibling(cellView.getParent())) :
			((TableRowView) tableView.getPrevSameClassSibling(cellView.getParent()));
		
		// initialize
		initIterator();
	}
	
	/**
	 * Overlap test for half-open ranges [x1,x2) and [y1,y2): 0–50 and 50–100 do not intersect,
	 * while 0–50 and 40–100 do.
	 */
	private boolean intersect(int x1, int x2, int y1, int y2) {
		if ((x1 >= y1) && (x1 < y2) || (x2 > y1) && (x2 <= y2) ||
				((x1 <= y1) && (x2 >= y2)) || ((y2 < x2) && (y2 > x1)) ||
				((y1 >= x1) && (y1 < x2))) {
			return true;
		}
		
		return false;
	}
	
	private void initIterator() {
		if (mSiblingRow != null) {
			View view;
			int childCount = mSiblingRow.getChildCount();
			// If no cell overlaps, the index ends at childCount and hasNext returns false.
			while (mCurrentSiblingCellViewIndex < childCount) {
				view = mSiblingRow.getChild(mCurrentSiblingCellViewIndex);
				if (view instanceof TableCellView) {
					TableCellView cell = (TableCellView) mSiblingRow.getChild(mCurrentSiblingCellViewIndex);
					if (intersect(cell.getRelLeft(), cell.getRelRight(), mCellView.getRelLeft(), mCellView.getRelRight())) {
						break;
					}
				}
				
				mCurrentSiblingCellViewIndex++;
			}
		}
	}
	
	public boolean hasNext() {
		if ((mSiblingRow != null) && (mCurrentSiblingCellViewIndex <= mSiblingRow.getChildCount() - 1)) {
			View view = mSiblingRow.getChild(mCurrentSiblingCellViewIndex);
			// Stops at the last child so the index stays in range.
			while( !(view instanceof TableCellView) && mCurrentSiblingCellViewIndex < mSiblingRow.getChildCount() - 1) {
				mCurrentSiblingCellViewIndex++;
				view =  mSiblingRow.getChild(mCurrentSiblingCellViewIndex);
			}
			if (view instanceof TableCellView) {
				TableCellView cell = (TableCellView) view;
				return intersect(mCellView.getRelLeft(), mCellView.getRelRight(), cell.getRelLeft(),
						cell.getRelRight());
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	
	public TableCellView next() {
		if (mSiblingRow != null && mCurrentSiblingCellViewIndex < mSiblingRow.getChildCount()) {
			// The cast relies on hasNext having been called first so the index points at a cell;
			// past the end this returns null instead of throwing.
			return (TableCellView) mSiblingRow.getChild(mCurrentSiblingCellViewIndex++);
		} else {
			return null;
		}
	}

	
	/**
	 * Removal is not supported and has no effect.
	 */
	public void remove() {
		// do nothing
	}

}
