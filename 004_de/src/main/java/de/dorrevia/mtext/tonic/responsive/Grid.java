/*
 * Holds a grid layout definition: column and row size entries, row and column gaps, and rows of
 * region cells. Instances are filled only through the nested Builder, whose methods append to the
 * lists or set the gaps on the instance it is building. getDefaultInstance gives a three by three
 * grid.
 */
package de.dorrevia.mtext.tonic.responsive;

import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A {@link Grid} defines the lay-out of a grid by specifying columns and rows
 * using size definitions.
 * </p>
 */
public class Grid {

	private List<GridColumn> mColumns = new ArrayList<>();

	private List<GridRow> mRows = new ArrayList<>();

	private PixelValue mRowGap;

	private PixelValue mColumnGap;

	private List<RegionRow> mGridRegions = new ArrayList<>();

	/**
	 * Returns the grid's own list, not a copy, so changes made through it change this grid; the
	 * same holds for the row and region list getters.
	 */
	public List<GridColumn> getGridColumns() {
		return mColumns;
	}

	public List<GridRow> getGridRows() {
		return mRows;
	}

	public PixelValue getColumnGap() {
		return mColumnGap;
	}

	public PixelValue getRowGap() {
		return mRowGap;
	}

	public List<RegionRow> getGridRegions() {
		return mGridRegions;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String toString() {
		return ToStringHelper.toString(this);
	}

	/**
	 * Builds three columns and three rows, each one fragment in size through their default
	 * instances, with gaps of 5 on both axes and no region rows.
	 */
	public static Grid getDefaultInstance() {
		Builder builder = Grid.builder();
		for (int i = 0; i < 3; i++) {
			GridColumn gridColumn = GridColumn.getDefaultInstance();

			builder.addGridColumn(gridColumn);

			GridRow gridRow = GridRow.getDefaultInstance();
			builder.addGridRow(gridRow);
		}
		builder.setColumnGap(new PixelValue(5D));
		builder.setRowGap(new PixelValue(5D));

		return builder.build();
	}

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Grid> {
		@Override
		protected Grid createInstance() {
			return new Grid();
		}

		public Builder addGridColumn(GridColumn column) {
			getBuiltInstance().mColumns.add(column);
			return this;
		}

		public Builder addGridRow(GridRow row) {
			getBuiltInstance().mRows.add(row);
			return this;
		}

		public Builder setColumnGap(PixelValue columnGap) {
			getBuiltInstance().mColumnGap = columnGap;
			return this;
		}

		public Builder setRowGap(PixelValue rowGap) {
			getBuiltInstance().mRowGap = rowGap;
			return this;
		}

		public Builder addGridRegion(RegionRow regionRow) {
			getBuiltInstance().mGridRegions.add(regionRow);
			return this;
		}
	}

}
