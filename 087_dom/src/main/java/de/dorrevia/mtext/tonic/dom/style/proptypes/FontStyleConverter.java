/*
 * Converts FontStyleValue bit sets to comma-separated lowercase style names. On reading, it also
 * accepts a constant reference or a plain integer bit set.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontStyleValueConstantValue;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class FontStyleConverter implements Converter<FontStyleValue> {

	@Override
	public String convert(FontStyleValue styles) throws SerializationException {
		// A constant placeholder keeps its own text, and a null or zero style gives an empty
		// string.
		if (styles instanceof Constants.ConverterBasedSupportsConstants) {
            return styles.toString();
		} else if (styles == null || styles.getStyle() == 0 ) {
			return "";
		} else {
	        StringBuilder sb = new StringBuilder();
	        // Names follow enum order, not the order the flags were set in. For example, bits 5 (1
	        // | 4) give "bold,underlined".
	        for (FontStyle style : FontStyle.values()) {
	        	if (styles.hasStyle(style)) {
	        		sb.append(style.name().toLowerCase(Locale.ROOT)).append(',');
	        	}
	        }
	        // Drops the trailing comma. The check covers a value with only bits beyond the defined
	        // styles set, such as 64, which gives an empty string.
	        if (sb.length() > 0) {
	        	sb.deleteCharAt(sb.length() - 1);
	        }
	        return sb.toString();
		}
	}

	@Override
	public FontStyleValue deconvert(String convertedValue) throws SerializationException {
		FontStyleValue result = null;
		
		// Constant references are recognized before any other parsing.
		final String constantName = Constants.parseConstantName(convertedValue);
		if (constantName != null) {
			return new FontStyleValueConstantValue(constantName);
		}
		
		// Null or empty text means no styles, i.e. a bit set of 0.
		if (convertedValue == null || convertedValue.length() < 1) {
			result = new FontStyleValue(0);
		} else {
			char ch = convertedValue.charAt(0);
			// A leading digit selects numeric parsing, so "3" gives BOLD and ITALICS.
			// Integer.valueOf's NumberFormatException is an IllegalArgumentException, so text like
			// "3x" becomes a SerializationException.
			if (Character.isDigit(ch)) {
	            try {
					result = new FontStyleValue(Integer.valueOf(convertedValue));
				} catch (IllegalArgumentException e) {
					throw new SerializationException(conversionErrorMessage(convertedValue));
				}
			} else {
				// Names are split on commas without trimming, so "bold, italics" fails on "
				// italics". Any unknown or empty part rejects the whole value.
				final String[] values = convertedValue.split(",");
	            final FontStyle[] fontStyles = new FontStyle[values.length];				
	            for (int i = 0; i < values.length; i++) {
					try {
						fontStyles[i] = FontStyle.valueOf(values[i].toUpperCase(Locale.ROOT));
					} catch (IllegalArgumentException iae) {
						throw new SerializationException(conversionErrorMessage(convertedValue));
					}
	            }
	            result = new FontStyleValue(fontStyles);
			}
		}
		return result;
	}

	/**
	 * The message names the font style property and lists all valid style names.
	 */
	private String conversionErrorMessage(final String convertedValue) {
		final DOMMessagesService messages = DOMMessagesService.Instance.get();
		return messages.invalidEnumListPropertyValue(convertedValue, messages.propertyFontStyle(), I18NUtil.enumNames(FontStyle.values()));
	}

}
