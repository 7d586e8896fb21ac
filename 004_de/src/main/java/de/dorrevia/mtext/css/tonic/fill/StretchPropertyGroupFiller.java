/*
 * Turns a StretchPropertyGroup's width and height into CSS declarations, reading the values
 * through StretchPropertiesAdapter. Width may be written as a percentage of the parent width
 * passed to the constructor; height is always written without a parent size.
 */
package de.dorrevia.mtext.css.tonic.fill;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.tonic.PropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.TypesConverter;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

/**
 * Fills a <em>StretchPropertyGroup</em> instance converting this to CSS.
 *
 *
 */
public class StretchPropertyGroupFiller
	implements PropertyGroupFiller<StretchPropertyGroup> {

	private final int mParentWidth;

	/**
	 * Constructor for the <em>StretchPropertyGroupFiller</em>.
	 *
	 * @param parentWidth the size of the parent element or 0
	 */
	public StretchPropertyGroupFiller(final int parentWidth) {
		mParentWidth = parentWidth;
	}

	@Override
	public Class<StretchPropertyGroup> getTarget() {
		return StretchPropertyGroup.class;
	}

	@Override
	public void fill(final CssGroupBuilder groupBuilder,
			final CssStyleBuilder builder, final StretchPropertyGroup style) {

		// Width is converted against the parent only when no height is set; when a height is
		// present, width is passed parent size 0 and written in absolute units.
		boolean heightSet = isSet(style.getHeight());
		addSizeProperty(builder, "width", style.getWidth(), heightSet ? 0 : mParentWidth);
		addSizeProperty(builder, "height", style.getHeight(), 0);
	}

	private void addSizeProperty(final CssStyleBuilder builder, final String name,
			final UnitValue unitValue, final int parentSize) {

		if (isSet(unitValue)) {
			// Relative font sizes become em using value/100, so 150 gives 1.5em. Other relative
			// values are multiplied by 100 and truncated to an int, so 0.333 gives 33%.
			if (unitValue.isRelative()) {
				if (unitValue instanceof FontSize) {
					double value = unitValue.getValue(UnitValue.Unit.RELATIVE);
					builder.addProperty(name, (value / 100) + "em");
				} else {
					int percent = (int) (100.0 * unitValue.getValue(null));
					builder.addProperty(name, percent + "%");
				}
			} else {
				// Example: with a parent size of 20000 and a width getMpt() of 5000, the result is
				// (int)(100 * 0.25), which writes 25%.
				if (parentSize > 0) {
					int percent = (int) (100.0 * ((double) unitValue.getMpt() / parentSize));
					builder.addProperty(name, percent + "%");
				} else {
					builder.addProperty(name, TypesConverter.convert(unitValue));
				}
			}
		}

	}

	/**
	 * Returns <em>true</em> if the {@link UnitValue} is set.
	 *
	 * @param unitValue the value to check
	 * @return <em>true</em> if the value is set and positive or <em>false</em>
	 */
	private boolean isSet(final UnitValue unitValue) {
		// A value counts as unset when it is null, NO_VALUE, or its getMpt() is not positive. This
		// test also runs before the relative branch, so a relative value is written only when its
		// getMpt() is above zero.
		if (unitValue == null || unitValue == UnitValue.NO_VALUE || unitValue.getMpt() <= 0) {
			return false;
		}
		return true;
	}

	@Override
	public StretchPropertyGroup adapt(final PropertyValues properties) {
		return new PropertyGroupAdapters.StretchPropertiesAdapter(properties);
	}

}
