/*
 * Converts UnitValue to and from text. On top of the units the base converter reads, "%" is
 * accepted as the relative unit, and constant references are passed through as constant values.
 * Relative values are written as a trimmed number followed by "%", and other units are written by
 * the base converter.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DualUnitValueConverter extends AbstractUnitValueConverter<UnitValue> {

	@Override
	protected UnitValue create(double value, UnitValue.Unit unit) {
		return new UnitValue(value, unit);
	}

	@Override
	protected UnitValue.Unit getUnit(final String unitName) throws IllegalArgumentException {
		// "%" is checked before delegating, so the base unit lookup never sees it.
		if ("%".equals(unitName)) {
			return UnitValue.Unit.RELATIVE;
		}
		return super.getUnit(unitName);
	}

	@Override
	public String convert(UnitValue value) throws SerializationException {
        // A constant placeholder is written through its own toString, not as a number.
        if (value instanceof Constants.ConverterBasedSupportsConstants) {
            return value.toString();
        } else if (UnitValue.Unit.RELATIVE.equals(value.getUnit())) {
			String result = Double.toString(value.getValue(UnitValue.Unit.RELATIVE));
			// strip trailing zeros and a trailing decimal point
			for (int i = result.length(); i > 0; --i) {
				char c = result.charAt(i-1);
				if (c == '.') {
					result = result.substring(0, i-1);
					break;
				} else if (c == '0') {
					continue;
				} else {
					break;
				}
			}
			
			return result + "%";
		} else {
			return super.convert(value);
		}
	}
	
	@Override
	protected String invalidValueMessage(String convertedValue) {
		// The message lists the concrete unit names plus "%", since this converter accepts that
		// unit too.
		String units = I18NUtil.enumNames(UnitValue.Unit.concreteUnits()) + ", \"%\"";
		return DOMMessagesService.Instance.get().invalidUnitValue(convertedValue, units);
	}

	@Override
	public UnitValue deconvert(String convertedValue) throws SerializationException {
		// A constant reference becomes a UnitValueConstantValue whose special converter is a new
		// DualUnitValueConverter.
		final String constantName = Constants.parseConstantName(convertedValue);
		if (constantName != null) {
			UnitValueConstantValue result = new UnitValueConstantValue(constantName);
			result.setSpecialConverter(new DualUnitValueConverter());
			return result;
		}

		return super.deconvert(convertedValue);
	}
}
