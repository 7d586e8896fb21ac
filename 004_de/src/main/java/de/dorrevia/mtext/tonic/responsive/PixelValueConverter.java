package de.dorrevia.mtext.tonic.responsive;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Converts a {@link PixelValue} to and from its CSS text, a number followed by the unit "px".
 */
public class PixelValueConverter implements Converter<PixelValue> {

	private static final String UNIT = "px";

	@Override
	public String convert(PixelValue value) {
		return value.toString();
	}

	/**
	 * Text without the unit "px" or with no number before it is rejected.
	 */
	@Override
	public PixelValue deconvert(String convertedValue) throws SerializationException {
		if (convertedValue == null) {
			return null;
		}
		String value = convertedValue.trim();
		if (!value.toLowerCase().endsWith(UNIT)) {
			throw new SerializationException("Invalid pixel value : " + convertedValue);
		}
		try {
			return new PixelValue(Double.parseDouble(value.substring(0, value.length() - UNIT.length()).trim()));
		} catch (NumberFormatException e) {
			throw new SerializationException("Invalid pixel value : " + convertedValue);
		}
	}
}
