/*
 * Converts Align values to and from the CSS text-align value, writing JUSTIFIED as justify and
 * every other constant by its lower-cased name.
 */
package de.dorrevia.mtext.tonic.dom.style.css;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;

/**
 * CSS text align property converter
 */
public class TextAlignPropertyConverter extends SingleCssPropertyConverter<Align> {

	public TextAlignPropertyConverter() {
		super("text-align");
	}

	@Override
	protected String getPropertyValue(Align property) {
		
		if (Align.JUSTIFIED == property) {
			return "justify";
		}
		
		return property.name().toLowerCase();
	}

	@Override
	protected Align parsePropertyValue(String propertyValue) {
		
		final String value = propertyValue.toUpperCase();
		
		// The CSS logical values start and end map to LEFT and RIGHT; any other text is matched
		// against Align constant names ignoring case, and an unknown one returns null.
		if ("JUSTIFY".equals(value)) {
			return Align.JUSTIFIED;
		} else if ("START".equals(value)) {
			return Align.LEFT;
		} else if ("END".equals(value)) {
			return Align.RIGHT;
		}
		
		try {
			return Align.valueOf(value);
		} catch (final IllegalArgumentException e) {
			// the value must be invalid
			return null;
		}
	}

}
