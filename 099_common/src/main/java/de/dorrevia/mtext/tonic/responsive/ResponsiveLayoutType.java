package de.dorrevia.mtext.tonic.responsive;

/**
 * The kinds of responsive layout that the designers offer, each with the minimum media width of
 * its layout. Written from its callers (099, 100, 107): the core's responsive package does not
 * hold it. MOBILE_PORTRAIT is the layout without a minimum width (its value is null); CUSTOM is
 * added at the first free width from 600 on, in steps of 100 (AddResponsiveLayoutCommand).
 * Labels are the messages "ResponsiveLayoutType." + name().
 */
public enum ResponsiveLayoutType {
	MOBILE_PORTRAIT(null),
	CUSTOM(new PixelValue(600.0));

	private final PixelValue mValue;

	ResponsiveLayoutType(PixelValue value) {
		mValue = value;
	}

	public PixelValue getValue() {
		return mValue;
	}
}
