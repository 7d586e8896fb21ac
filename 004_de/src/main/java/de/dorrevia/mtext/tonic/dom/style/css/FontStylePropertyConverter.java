/*
 * Converts a bitmask of FontStyle flags into CSS declarations and parses single CSS values back
 * into such a mask. convert visits the flags in FontStyle declaration order and joins the
 * declarations with spaces. It returns null for a null mask or one with no flags set.
 * parsePropertyValue maps one value string to the matching flags.
 */
package de.dorrevia.mtext.tonic.dom.style.css;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;

public class FontStylePropertyConverter extends SingleCssPropertyConverter<Integer> {

	public FontStylePropertyConverter() {
		super(null);
	}

	@Override
	public String convert(Integer property) {
		if (property == null) {
			return null;
		}
		int attr = property.intValue();
		StringBuilder result = new StringBuilder();
		for (FontStyle fs: FontStyle.values()) {
			if (fs.hasStyle(attr)) {
				switch (fs) {
				case UNDERLINED:
					if (FontStyle.STRIKEOUT.hasStyle(attr)) {
						// Underline and strikeout share the CSS property text-decoration, so both values
						// have to be combined into one declaration.
						append(result, "text-decoration:underline line-through;");
					} else {
						append(result, "text-decoration:underline;");
					}
					break;
				case STRIKEOUT:
					// Strikeout is skipped when underline is also set, because the UNDERLINED case
					// has already written the combined declaration. A mask with both flags
					// therefore yields a single text-decoration entry.
					if (!FontStyle.UNDERLINED.hasStyle(attr)) {
						append(result, "text-decoration:line-through;");
					}
					break;
				case BOLD:
					append(result, "font-weight:bold;");
					break;
				case ITALICS:
					append(result, "font-style:italic;");
					break;
				case SUBSCRIPT:
					append(result, "vertical-align:sub;");
					break;
				case SUPERSCRIPT:
					append(result, "vertical-align:super;");
					break;
				}
			}
		}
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
		int result = 0;
		// Uppercasing makes matching case-insensitive, so "bold" or "700" sets BOLD. Because
		// underline and line-through use contains, "underline line-through" sets both UNDERLINED
		// and STRIKEOUT.
		String value = propertyValue.toUpperCase();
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
		// A value matching none of the keywords, such as "normal", yields null instead of 0.
		return result == 0 ? null : Integer.valueOf(result);
	}

}
