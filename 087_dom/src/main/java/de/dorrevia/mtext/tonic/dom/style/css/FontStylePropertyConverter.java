/*
 * Turns a FontStyle bit mask into a run of CSS declarations and parses one CSS value back into a
 * mask; convert is overridden whole, so no single property name is written.
 */
package de.dorrevia.mtext.tonic.dom.style.css;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;

/**
 * CSS conversion of font style.
 *
 */
public class FontStylePropertyConverter extends SingleCssPropertyConverter<Integer> {

	public FontStylePropertyConverter() {
		super(null);
	}
	
	@Override
	public String convert(Integer property) {
	
		if (property == null) {
			return null;
		}
		
		final int attr = property;
		
		StringBuilder result = new StringBuilder();
		
		// Each flag set in the mask adds its own declaration, joined to the previous ones by a
		// single space through append.
		for (FontStyle fs : FontStyle.values()) {
			
			if (fs.hasStyle(attr)) {
				
				switch (fs) {
				case BOLD:
					append(result, "font-weight:bold;");
					break;
				case ITALICS:
					append(result, "font-style:italic;");
					break;
				// Underline and strikeout share one text-decoration declaration, since in CSS a
				// second text-decoration would override the first; the STRIKEOUT case then writes
				// nothing.
				case UNDERLINED:
					if (FontStyle.STRIKEOUT.hasStyle(attr)) {
						append(result, "text-decoration:underline line-through;");
					} else {
						append(result, "text-decoration:underline;");
					}
					break;
				case STRIKEOUT:
					if (!FontStyle.UNDERLINED.hasStyle(attr)) {
						append(result, "text-decoration:line-through;");
					}
					break;
				case SUPERSCRIPT:
					append(result, "vertical-align:super;");
					break;
				case SUBSCRIPT:
					append(result, "vertical-align:sub;");
					break;
				}
			}
		}
		
		// A mask with no known flags, such as 0, gives null instead of an empty string.
		return result.length() == 0 ? null : result.toString();
	}

	private void append(StringBuilder result, String value) {
		
		if (result.length() > 0) {
			result.append(" ");
		}
		
		result.append(value);
	}


	@Override
	protected String getPropertyValue(Integer property) {
		return "";
	}

	
	@Override
	protected Integer parsePropertyValue(String propertyValue) {
		
		// Bold, italic, super and sub must be the whole value, ignoring case, while decorations
		// are found by substring, so "underline line-through" sets both flags; unrecognised text
		// returns null.
		int result = 0;
		final String value = propertyValue.toUpperCase();
		
		if ("BOLD".equals(value) || "700".equals(value)) {
			result |= FontStyle.BOLD.mask();
		}
		
		if ("ITALIC".equals(value)) {
			result |= FontStyle.ITALICS.mask();
		}
		
		if (value.contains("UNDERLINE")) {
			result |= FontStyle.UNDERLINED.mask();
		}
		
		if (value.contains("LINE-THROUGH")) {
			result |= FontStyle.STRIKEOUT.mask();
		}
		
		if ("SUPER".equals(value)) {
			result |= FontStyle.SUPERSCRIPT.mask();
		} else if ("SUB".equals(value)) {
			result |= FontStyle.SUBSCRIPT.mask();
		}
		
		return result == 0 ? null : result;
	}
}
