package de.dorrevia.mtext.tonic.responsive;

import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;

/**
 * A {@link ResponsiveLayout} is a pair of a {@link MediaQuery} and a
 * {@link Grid}. This layout is applied, if the rendered media has dimension
 * which meets the quality defined by the {@link MediaQuery}.
 */
public class ResponsiveLayout {

	/**
	 * Both fields stay null unless they are set on the builder.
	 */
	private MediaQuery mMediaQuery;

	private Grid mGrid;

	public MediaQuery getMediaQuery() {
		return mMediaQuery;
	}

	public Grid getGrid() {
		return mGrid;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String toString() {
		return ToStringHelper.toString(this);
	}

	/**
	 * Pairs a query for the given min width with the default 3 x 3 grid. A null width yields a
	 * query whose isNull() is true.
	 */
	public static ResponsiveLayout getDefaultInstance(PixelValue minMediaWidth) {
		ResponsiveLayout.Builder builder = ResponsiveLayout.builder();
		builder.setMediaQuery(MediaQuery.getDefaultInstance(minMediaWidth));
		builder.setGrid(Grid.getDefaultInstance());

		return builder.build();
	}

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<ResponsiveLayout> {
		@Override
		protected ResponsiveLayout createInstance() {
			return new ResponsiveLayout();
		}

		public Builder setGrid(Grid grid) {
			getBuiltInstance().mGrid = grid;
			return this;
		}

		public Builder setMediaQuery(MediaQuery mediaQuery) {
			getBuiltInstance().mMediaQuery = mediaQuery;
			return this;
		}
	}

}
