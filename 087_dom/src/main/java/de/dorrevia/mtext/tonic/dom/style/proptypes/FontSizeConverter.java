/*
 * Reads and writes FontSize values. Constant references, bare numbers as millipoints and "%" as
 * the relative unit are added to the base unit-value converter, which also does all writing.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontSizeConstantValue;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class FontSizeConverter extends AbstractUnitValueConverter<FontSize> implements Converter<FontSize> {

	@Override
	protected FontSize create(double value, UnitValue.Unit unit) {
		return new FontSize(value, unit);
	}

	@Override
	protected UnitValue.Unit getUnit(String unitName) throws IllegalArgumentException {
		// An empty unit name means MPT, so "12000" is 12 points. "%" means RELATIVE, and any other
		// unit name goes to the base lookup.
		if (unitName.length() == 0) {
			return UnitValue.Unit.MPT;
		} else if ("%".equals(unitName)) {
			return UnitValue.Unit.RELATIVE;
		} else {
			return super.getUnit(unitName);
		}
	}

	@Override
	public FontSize deconvert(String convertedValue) throws SerializationException {
		// Constant references are checked first, so they never reach number parsing.
		final String constantName = Constants.parseConstantName(convertedValue);
		if (constantName != null) {
			return new FontSizeConstantValue(constantName);
		} else {
			return super.deconvert(convertedValue);
		}
	}
}
