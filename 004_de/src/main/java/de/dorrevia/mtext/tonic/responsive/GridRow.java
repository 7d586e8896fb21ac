/*
 * Describes one grid row the same way a column is described: an AbstractGridItem built through its
 * Builder, whose default instance takes a value of 1 in FRAGMENT units.
 */
package de.dorrevia.mtext.tonic.responsive;

import de.dorrevia.mtext.tonic.responsive.ResponsiveValue.ResponsiveUnit;
import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;

public class GridRow extends AbstractGridItem {

	public static GridRow.Builder builder() {
		return new GridRow.Builder();
	}

	@Override
	public String toString() {
		return ToStringHelper.toString(this);
	}

	public static GridRow getDefaultInstance() {
		return GridRow.builder().setResponsiveValue(new ResponsiveValue(1D, ResponsiveUnit.FRAGMENT)).build();
	}

	public static class Builder extends AbstractGridItem.Builder<GridRow, GridRow.Builder> {
		@Override
		protected GridRow createInstance() {
			return new GridRow();
		}
	}

}
