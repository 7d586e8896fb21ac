/*
 * Describes one grid column as an AbstractGridItem created through its Builder; the default column
 * gets a responsive value of 1 in FRAGMENT units, which ResponsiveValue.toString prints as 1.0fr.
 */
package de.dorrevia.mtext.tonic.responsive;

import de.dorrevia.mtext.tonic.responsive.ResponsiveValue.ResponsiveUnit;
import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;

public class GridColumn extends AbstractGridItem {

	public static GridColumn.Builder builder() {
		return new GridColumn.Builder();
	}

	@Override
	public String toString() {
		return ToStringHelper.toString(this);
	}

	public static GridColumn getDefaultInstance() {
		return GridColumn.builder().setResponsiveValue(new ResponsiveValue(1D, ResponsiveUnit.FRAGMENT)).build();
	}

	public static class Builder extends AbstractGridItem.Builder<GridColumn, GridColumn.Builder> {

		@Override
		protected GridColumn createInstance() {
			return new GridColumn();
		}

	}

}
