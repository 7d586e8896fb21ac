package de.dorrevia.mtext.tonic.responsive;

import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;

/**
 * <p>
 * A {@link RegionCell} defines the content of a specific grid cell.
 * </p>
 * <p>
 * The dimension of the cell is given by the {@link GridColumn} and
 * {@link GridRow} definitions, where this cell is located.
 * </p>
 * <p>
 * The {@link RegionCell} does not ensure that the region references are valid,
 * meaning that there is a region defined with the referenced name.
 * </p>
 */
public class RegionCell {

	/**
	 * Stays null unless the builder sets it. A cell without a region serves as a filler cell in
	 * its row.
	 */
	private ResponsiveRegion mRegion;

	public ResponsiveRegion getRegion() {
		return mRegion;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String toString() {
		return ToStringHelper.toString(this);
	}

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<RegionCell> {
		@Override
		protected RegionCell createInstance() {
			return new RegionCell();
		}

		/**
		 * Stores the reference as given. Nothing checks that a region with this name is defined.
		 */
		public Builder setRegion(ResponsiveRegion region) {
			getBuiltInstance().mRegion = region;
			return this;
		}
	}

}
