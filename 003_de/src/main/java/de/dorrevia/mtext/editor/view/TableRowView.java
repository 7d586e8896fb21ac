/*
 * Lays out and paints one table row: reformat places the cell children left to right, sums their
 * widths, takes the tallest cell as the row height, then aligns each cell vertically to that
 * height. Header and footer rows carry two flags, set from outside, which combine with the row's
 * first/last-page property to decide whether the row is painted, treated as a phantom or skipped.
 * isPagebreakBefore works with a HeightCounter to decide whether this row must move to the next
 * page. It counts any following rows bound to it, plus the footer and note heights. Note queries
 * and operations are passed on to every child that is a NoteContainer.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.Table;
import de.dorrevia.mtext.editor.model.TableRow;

public class TableRowView extends AbstractDocumentSectionView implements NoteContainer {
	/**
	 * Both flags start true; they only take effect for rows whose model row reports header or
	 * footer membership.
	 */
	private boolean mInFirstHeader = true;
	private boolean mInFirstFooter = true;

	TableRowView(FormattedView parent, TableRow table) {
		super(parent, table);
	}

	public boolean isInHeader() {
		TableRow row = (TableRow) getSection();
		return row == null ? false : row.isInHeader();
	}

	public boolean isInFooter() {
		TableRow row = (TableRow) getSection();
		return row == null ? false : row.isInFooter();
	}

	public boolean isInFirstHeader() {
		if (isInHeader() && mInFirstHeader) {
			return true;
		}
		return false;
	}

	public void setInFirstHeader(boolean value) {
		mInFirstHeader = value;
	}

	public void render(Device device, Rectangle clipRect, int x, int y, boolean selected) {
		// Invisible rows paint nothing, not even their children.
		if (isInvisibleFirstHeaderOrLastFooterRow()) {
			return;
		}
		// Converts the parent-relative origin to this row's origin before the clip test; children
		// receive the shifted origin.
		x += mLeft;
		y += mTop;
		if (!clipRect.checkIntersection(x, y, getWidth(), getHeight())) {
			return;
		}

		for (int i = 0; i < getChildCount(); i++) {
			View v = getChild(i);
			v.render(device, clipRect, x, y, selected);
		}
	}

	public void renderBackground(Device device, Rectangle clipRect, int xori, int yori, boolean selected,
			boolean selectable) {
		if (isInvisibleFirstHeaderOrLastFooterRow()) {
			return;
		}
		// Phantom rows never get selection highlighting: both selected and selectable are forced
		// to false.
		super.renderBackground(device, clipRect, xori, yori, selected && !isPhantom(),
				selectable && !isPhantom());
	}

	public void reformat(FormattedState state) {
		// Offsets are refreshed before initViews so the child views are built for the section's
		// current range.
		updateOffsets(mSection.getStartOffset(), mSection.getEndOffset());
		initViews(state);

		int size = getElementCount();
		mWidth = 0;
		mHeight = 0;

		for (int i = 0; i < size; i++) {
			View v = getChild(i);

			if (v instanceof FormattedView) {
				FormattedView fv = (FormattedView) v;

				// Each formatted child starts at the running width, so cells line up left to
				// right; an overlayed cell is placed there but does not advance the width.
				fv.mTop = 0;
				fv.mLeft = mWidth;
				fv.reformat(state);
				if (!v.isOverlayed() && !(v instanceof TableCellView)) {
					fv.mHeight = 0;
				}
			}

			// Only non-overlayed cells add to the row size. For example, cells 100 and 120 wide
			// with heights 30 and 45 give a width of 220 and a height of 45.
			if (!v.isOverlayed() && v instanceof TableCellView) {
				mWidth += v.getWidth();
				int h = v.getHeight();

				if (h > mHeight) {
					mHeight = h;
				}
			}
		}

		// This needs a second pass because the final row height is known only after every cell has
		// been measured.
		for (int i = 0; i < size; i++) {
			View v = getChild(i);
			if (v instanceof TableCellView) {
				TableCellView fv = (TableCellView) v;
				fv.updateVAlign(mHeight);
			}
		}
	}

	void repaint(int startPosition, int endPosition, Device device, int x, int y) {
		int cnt = getChildCount();

		x += mLeft;
		y += mTop;

		for (int i = 0; i < cnt; i++) {
			View v = getChild(i);

			if (v instanceof FormattedView) {
				FormattedView fv = (FormattedView) v;

				int start = fv.getDocumentStartOffset();
				int end = fv.getDocumentEndOffset();

				// A child is repainted when its offset range overlaps [startPosition,
				// endPosition].
				if (start <= endPosition && end > startPosition) {
					fv.repaint(startPosition, endPosition, device, x, y);
				}

				// A child that ends inside the range also has the strip to its right, up to the
				// row's right edge, repainted.
				if (end > startPosition && end < endPosition) {
					int x1 = x + fv.getRelLeft() + fv.getWidth();
					device.repaint(x1, y, x + getWidth() - x1, v.getHeight());
				}
			}
		}
	}

	int getTableRowHeight(int documentPosition) {
		return getHeight();
	}

	@Override
	ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult)
			throws ViewVisitorException {
		return handler.handleTableRowEnd(this, currentResult);
	}

	@Override
	ViewVisitorResult startVisit(ViewVisitor handler) throws ViewVisitorException {
		return handler.handleTableRowStart(this);
	}

	@Override
	public boolean isPhantom() {
		// A row is a phantom when it is a header row outside the first header, a footer row
		// outside the first footer, or an invisible row.
		if (isInHeader() && !mInFirstHeader || isInFooter() && !mInFirstFooter
				|| isInvisibleFirstHeaderOrLastFooterRow()) {
			return true;
		}
		return false;
	}

	public boolean isInvisibleFirstHeaderOrLastFooterRow() {
		// A null first/last-page value counts as visible; only an explicit FALSE hides a row in
		// the first header or footer.
		if (isInHeader() && mInFirstHeader && !visibleInFirstHeaderLastFooter()
				|| isInFooter() && mInFirstFooter && !visibleInFirstHeaderLastFooter()) {
			return true;
		}
		return false;
	}

	private boolean visibleInFirstHeaderLastFooter() {
		TableRow tableRow = (TableRow) getElement();
		return !Boolean.FALSE.equals(tableRow.getOnFirstLastPage());
	}

	boolean isPagebreakBefore(int viewIndex, HeightCounter hc, FormattedState state) {
		TableRow row = (TableRow) getSection();

		BreakType breakBefore = row.getBreakBefore();
		boolean result = BreakType.isPageBreak(breakBefore);
		boolean pageHasText = !hc.isOnlyTableHeaderRowOnPage();

		// With an explicit page break on a page that holds only header rows, the break happens
		// only if some non-header row comes before this one.
		if (result && !pageHasText) {
			return hasNonHeaderPrevSibling(viewIndex);
		}
		if (!result) {
			boolean bindWithNext = isBindWithNext();
			if (bindWithNext) {
				// a row may be pushed to the next page if it would not fit on
				// page and it has bindWithNext set
				int bbh = getHeight();

				// calculate height for all binded rows together
				FormattedView table = getParent();
				// Heights are summed from this row through the following rows until the first row
				// not bound to the next one; non-row children are skipped. For example, rows 20,
				// 30 and 25 high where the first two bind give bbh = 75.
				if (viewIndex < table.getChildCount() - 1) {
					TableRowView tableRowView = null;
					for (int i = viewIndex + 1; i < table.getChildCount(); i++) {
						View v = table.getChild(i);
						if (v instanceof TableRowView) {
							tableRowView = (TableRowView) v;
							bbh += tableRowView.getHeight();
							if (!tableRowView.isBindWithNext()) {
								break;
							}
						}
					}
					// The footer height is added unless the last bound row is followed only by
					// footer rows and the table's FOOTER_ON_LAST_PAGE is not TRUE.
					if (tableRowView != null) {
						if (!tableRowView.isLastRowBeforeFooter()
								|| tableRowView.isLastRowBeforeFooter() && Boolean.TRUE.equals(
										((Table) row.getParent()).getPropertyValue("FOOTER_ON_LAST_PAGE"))) {
							// add the footer height for the last binded row
							bbh += tableRowView.getFooterHeight(state);
						}
					}
				}

				// The group moves only if it does not fit, the page holds more than header rows,
				// and an unbound row has already been counted on it.
				result = hc.hasNoSpaceFor(bbh, true) && pageHasText && hc.hadNonBindedRow();
			} else {
				// Records the unbound row so later bound groups may be pushed.
				hc.setHadNonBindedRow(true);
			}

		}

		return result;
	}

	private boolean hasNonHeaderPrevSibling(int viewIndex) {
		FormattedView table = getParent();
		for (int i = 0; i < viewIndex; i++) {
			View v = table.getChild(i);
			if (v instanceof TableRowView) {
				if (!((TableRowView) v).isInHeader()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Invisible rows are ignored, so the row right after a hidden first header counts as first.
	 */
	boolean isFirstRow() {
		TableView tableView = (TableView) getParent();
		int idx = tableView.getChildIndex(this);
		View v;
		for (int i = 0; i < idx; i++) {
			v = tableView.getChild(i);
			if (v instanceof TableRowView && !((TableRowView) v).isInvisibleFirstHeaderOrLastFooterRow()) {
				return false;
			}
		}
		return true;
	}

	boolean isLastRow() {
		TableView tableView = (TableView) getParent();
		int idx = tableView.getChildIndex(this);
		View v;
		for (int i = idx + 1; i < tableView.getChildCount(); i++) {
			v = tableView.getChild(i);
			if (v instanceof TableRowView && !((TableRowView) v).isInvisibleFirstHeaderOrLastFooterRow()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when no rows follow or every following row is a footer row.
	 */
	boolean isLastRowBeforeFooter() {
		TableView tableView = (TableView) getParent();
		int idx = tableView.getChildIndex(this);
		View v;
		for (int i = idx + 1; i < tableView.getChildCount(); i++) {
			v = tableView.getChild(i);
			if (v instanceof TableRowView && !((TableRowView) v).isInFooter()) {
				return false;
			}
		}
		return true;
	}

	boolean isBindWithNext() {
		// Header rows always bind to the next row.
		if (isInHeader()) {
			return true;
		}

		TableRow tableRow = (TableRow) getElement();
		boolean result = Boolean.TRUE.equals(tableRow.getBindWithNext());

		// If the flag is unset and the parent reports bind-with-previous, the next non-overlayed
		// sibling of the same class decides through its own bind-with-previous.
		if (!result && mParent.hasBindWithPrevious()) {
			View nextSibling = mParent.getNextSameClassSibling(this);
			while (nextSibling != null && nextSibling.isOverlayed()) {
				nextSibling = mParent.getNextSameClassSibling(nextSibling);
			}
			if (nextSibling instanceof FormattedView) {
				return ((FormattedView) nextSibling).isBindWithPrevious();
			}
		}
		return result;
	}

	@Override
	boolean isBindWithPrevious() {
		TableRow tableRow = (TableRow) getElement();
		return Boolean.TRUE.equals(tableRow.getBindWithPrevious());
	}

	public boolean isInFirstFooter() {
		return mInFirstFooter;
	}

	public void setInFirstFooter(boolean inFirstFooter) {
		mInFirstFooter = inFirstFooter;
	}

	/**
	 * Footer rows count only their notes; other rows add the table's footer row heights.
	 */
	public int getFooterHeight(FormattedState formattedState) {
		if (isInFooter()) {
			return getNotesHeight(formattedState);
		} else {
			return ((TableView)getParent()).getFooterRowsHeight() + getNotesHeight(formattedState);
		}
	}

	public int getNotesHeight(FormattedState formattedState) {
		int notesHeight = 0;

		// Returns zero whenever the state reports no notes.
		if (formattedState.hasNotes()) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChild(i);
				if (child instanceof NoteContainer) {
					notesHeight += ((NoteContainer) child).getNotesHeight(formattedState);
				}
			}
		}

		return notesHeight;
	}
	
	public void propagateNotes(DocumentSectionView parent, HeightCounter hc, FormattedState state) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChild(i);
			if (child instanceof NoteContainer) {
				((NoteContainer) child).propagateNotes(parent, hc, state);
			}
		}
	}
	
	@Override
	public void releaseNoteViews(FormattedState formattedState) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChild(i);
			if (child instanceof NoteContainer) {
				((NoteContainer) child).releaseNoteViews(formattedState);
			}
		}
	}
	
	@Override
	public boolean containsNotes(FormattedState formattedState) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChild(i);
			if (child instanceof NoteContainer) {
				if (((NoteContainer) child).containsNotes(formattedState)) {
					return true;
				}
			}
		}
		
		return false;
	}
}
