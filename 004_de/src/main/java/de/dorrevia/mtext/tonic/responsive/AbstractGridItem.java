package de.dorrevia.mtext.tonic.responsive;

import de.dorrevia.mtext.tonic.responsive.ResponsiveValue.ResponsiveUnit;

/**
 * A column or row of a {@link Grid}: its size is given by a {@link ResponsiveValue} in pixels
 * (absolute), fractions or {@code auto}.
 */
public abstract class AbstractGridItem {

	private ResponsiveValue mResponsiveValue;

	public ResponsiveValue getResponsiveValue() {
		return mResponsiveValue;
	}

	public boolean hasAbsoluteResponsiveValue() {
		return hasUnit(ResponsiveUnit.PIXEL);
	}

	public boolean hasFragmentResponsiveValue() {
		return hasUnit(ResponsiveUnit.FRAGMENT);
	}

	public boolean hasAutoResponsiveValue() {
		return hasUnit(ResponsiveUnit.AUTO);
	}

	private boolean hasUnit(ResponsiveUnit unit) {
		return mResponsiveValue != null && mResponsiveValue.getResponsiveUnit() == unit;
	}

	public abstract static class Builder<T extends AbstractGridItem, B extends Builder<T, B>>
			extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<T> {

		@SuppressWarnings("unchecked")
		public B setResponsiveValue(ResponsiveValue responsiveValue) {
			((AbstractGridItem) getBuiltInstance()).mResponsiveValue = responsiveValue;
			return (B) this;
		}
	}

}
