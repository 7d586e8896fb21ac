package de.dorrevia.mtext.tonic.dom.style.css;

/**
 * CSS FontSize property converter.
 */
public class FontSizePropertyConverter extends SingleCssPropertyConverter<Integer> {
	
	/**
	 * Pixel sizes for the single-digit sizes 1 to 7; size 3 gives 16 px, stored as 12000.
	 */
	private static final int[] FONT_SIZE_PX_VALUES = {10, 13, 16, 18, 24, 32, 48};
	
	public FontSizePropertyConverter() {
		super("font-size");
	}

	/**
	 * Returns the property value used in the css marked up font. The css font size
	 * value is in pt, the property value is in thousandth of pt.
	 */
	@Override
	protected String getPropertyValue(Integer property) {
		
		// Integer division drops fractions: 10500 gives "10pt".
		return property / 1000 + "pt";
	}
	
	@Override
	protected Integer parsePropertyValue(String propertyValue) {
		
		final String value = propertyValue.toLowerCase();
		
		// Units are checked after lower-casing, so "12PX" is accepted; 12px gives 9000.
		if (value.endsWith("px")) {
			return (int) (getNumberValue(value) * 750d); // 1 px = 3/4 pt and points are stored in 1000th
		} else if (value.endsWith("pt")) {
			return (int) (getNumberValue(value) * 1000d);
		} else if (value.matches("[1-7]")) {
			final int size = Integer.parseInt(value);
			return FONT_SIZE_PX_VALUES[size-1] * 750;
		}
		
		return null;
	}

	/**
	 * Drops the two-letter unit: "12.5pt" gives 12.5.
	 */
	private double getNumberValue(final String value) {
		return Double.parseDouble(value.substring(0, value.length()-2));
	}
}
