package de.dorrevia.mtext.tonic.responsive;

import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A {@link RegionRow} defines a row of cells located in the layout
 * ({@link GridRow}).
 * </p>
 * <p>
 * Each cell of this row is layout in the associated {@link GridRow}. If the
 * number of {@link #getCells() cells} of this {@link RegionRow} is less than
 * the number of columns it is allowed to create fake cells (with no region).
 * But if the number of {@link #getCells() cells} exceeds the number of
 * {@link Grid#getGridColumns() columns} of the grid, no run-time exception is
 * thrown, but we have to expect that we omit cells or even produce garbage HTML
 * or rendering.
 * </p>
 */
public class RegionRow {

	private List<RegionCell> mCells = new ArrayList<>();

	/**
	 * Returns the list itself, so changes through it alter this row after build.
	 */
	public List<RegionCell> getCells() {
		return mCells;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String toString() {
		return ToStringHelper.toString(this);
	}

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<RegionRow> {
		@Override
		protected RegionRow createInstance() {
			return new RegionRow();
		}

		/**
		 * Appends in call order. Nothing limits the count to the grid's column count, and a null
		 * cell is stored as is.
		 */
		public Builder addCell(RegionCell cell) {
			getBuiltInstance().mCells.add(cell);
			return this;
		}
	}

}
