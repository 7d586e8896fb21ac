package de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.table;

import de.dorrevia.mtext.tonic.migration.exceptions.TonicMigrationException;
import de.dorrevia.mtext.tonic.migration.utils.XMLManipulator;

import java.awt.Point;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A <strong>docx-like</strong> Tonic table builder.
 */
public final class DocxLikeTableBuilder
{
	// the Tonic table element 
	public final Element  mTonicTable;
	// the current Tonic row

	private Element 									mTonicRow = null;
	// map the origin of a Tonic cell to the cell
	private Map<Point, Element> 						mMapOriginToCell = new LinkedHashMap<>();
	// map the origin of a Tonic cell to its cell span
	private Map<Point, Point> 							mMapOriginToCellSpan = new LinkedHashMap<>();
	// map each grid position to the origin of the cell covering it
	private Map<Point, Point> 							mMapPositionToOrigin = new LinkedHashMap<>();
	/**
	 * Next grid position as (column, row). Only reassigned with a new Point and never mutated, so
	 * a Point already stored as a map key keeps its value.
	 */
	private Point 										mCursor = new Point(0, 0);

	/**
	 * Constructor.
	 * @param  parentContainer the parent container Tonic element
	 * @throws IOException if anything goes wrong
	 */
	public DocxLikeTableBuilder(Element parentContainer) throws IOException {
		// make a Tonic table inside the Tonic container
		mTonicTable = new XMLManipulator(parentContainer)
			.addElement("Table")
				.enterIt()
					.getAs(Element.class);
	}
	/**
	 * Begin the Docx-like Tonic table row.
	 * @return the Docx-like Tonic table row
	 * @throws IOException if anything goes wrong
	 */
	public Element beginRow() throws IOException {
		// start a new Tonic row element
		mTonicRow = new XMLManipulator(mTonicTable)
			.addElement("Row")
			.enterIt()
				.getAs(Element.class);
		return mTonicRow;
	}
	/**
	 * End the current Docx-like Tonic table row.
	 * @throws IOException if anything goes wrong
	 */
	public void endRow() throws IOException {
		mTonicRow = null;
		// Every row starts again at column 0. Positions consumed by merged cells were already
		// recorded while the row was built.
		mCursor = new Point(0, mCursor.y + 1);
	}
	/**
	 * Make a new Docx-like Tonic table cell.
	 * @param  colSpan the cell's column span
	 * @return the Docx-like Tonic table cell
	 * @throws IOException if anything goes wrong
	 */
	public Element makeCell(int colSpan) throws IOException {
		assertInRow();

		Element tonicCell = new XMLManipulator(mTonicRow)
			.addElement("Cell")
			.enterIt()
				.getAs(Element.class);

		// This is safe as a map key because writeCellOrigins replaces mCursor instead of changing
		// it.
		Point cellOrigin = mCursor;
		mMapOriginToCell.put(cellOrigin, tonicCell);
		Point cellSpan = new Point(colSpan, 1);
		mMapOriginToCellSpan.put(cellOrigin, cellSpan);

		// A span of 1 writes no attribute, so a plain cell carries neither colSpan nor rowSpan.
		updateCellSpanInTonicCell(tonicCell, cellSpan);
		// Moves the cursor colSpan columns to the right. A colSpan of zero or less records nothing
		// and leaves the cursor in place.
		writeCellOrigins(cellOrigin, colSpan);

		return tonicCell;
	}
	/**
	 * Merge a cell with the upper cell.
	 * @param  colSpan the cell's column span
	 * @return the Tonic table cell that has been merged with
	 * @throws IOException if anything goes wrong
	 */
	public Element mergeWithUpper(int colSpan) throws IOException {
		assertInRow();

		// Earlier merges record their positions too, so the position directly above leads back to
		// the top of a vertical run. For example, a cell made at (1,0) and merged in row 1 maps
		// (1,1) to (1,0), so row 2 also finds (1,0).
		Point cellOrigin = mMapPositionToOrigin.get(new Point(mCursor.x, mCursor.y - 1));
		// The first row, or a column the row above never reached, has no cell to merge into.
		if (cellOrigin == null) {
			throw new TonicMigrationException("Cannot merge cells - no appropriate cell to be merged to.");
		}
		// The cell above starts further left, so this column lies inside its column span and
		// cannot begin a merge.
		if (cellOrigin.x != mCursor.x) {
			throw new TonicMigrationException("Cannot merge cells - wrong x position.");
		}
		Element tonicCell = mMapOriginToCell.get(cellOrigin);
		// This is the Point held by the map, so changing it below updates the stored span.
		Point cellSpanToBeAdjusted = mMapOriginToCellSpan.get(cellOrigin);
		// the column spans must match
		if (cellSpanToBeAdjusted.x != colSpan) {
			throw new TonicMigrationException("Cannot merge cells - column span mismatch.");
		}

		// adjust the row span
		cellSpanToBeAdjusted.y = Math.max(cellSpanToBeAdjusted.y,  mCursor.y - cellOrigin.y + 1);

		// The row span runs from the origin row to the current row. With origin row 0 and cursor
		// row 2 it becomes 3. No Cell element is created for merged positions.
		updateCellSpanInTonicCell(tonicCell, cellSpanToBeAdjusted);
		// Records the shared origin for this row's positions and advances the cursor past them.
		writeCellOrigins(cellOrigin, colSpan);

		return tonicCell;
	}

	private void updateCellSpanInTonicCell(Element tonicCell, Point newCellSpan) {
		// Attributes are only ever set, never removed. Row spans only grow, so a stale value
		// cannot remain.
		if (newCellSpan.x > 1) {
			tonicCell.setAttribute("colSpan", Integer.toString(newCellSpan.x));
		}
		if (newCellSpan.y > 1) {
			tonicCell.setAttribute("rowSpan", Integer.toString(newCellSpan.y));
		}
	}
	/**
	 * Cells need a row opened by beginRow and not yet closed by endRow.
	 */
	private void assertInRow() throws TonicMigrationException {
		if (mTonicRow == null) {
			throw new TonicMigrationException("Trying to create table cell outside row.");
		}
	}
	/**
	 * Maps each of the colSpan positions from the cursor onwards to cellOrigin. Afterwards the
	 * cursor stands just past the cell.
	 */
	private void writeCellOrigins(Point cellOrigin, int colSpan) {
		for (int i = 0; i < colSpan; i++) {
			mMapPositionToOrigin.put(mCursor, cellOrigin);
			mCursor = new Point(mCursor.x+1, mCursor.y);
		}
	}
}
