/*
 * Converts ElementSize to and from text. Constant references and the keywords "auto" and "fill"
 * are handled before the base unit-value parsing, where a missing unit means millipoints.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ElementSizeConstantValue;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ElementSizeConverter extends AbstractUnitValueConverter<ElementSize> implements Converter<ElementSize> {

	@Override
	protected ElementSize create(double value, UnitValue.Unit unit) {
		return new ElementSize(value, unit);
	}

	@Override
	protected UnitValue.Unit getUnit(String unitName) throws IllegalArgumentException {
		// An empty unit name is read as MPT.
		if (unitName.length() == 0) {
			return UnitValue.Unit.MPT;
		} else {
			return super.getUnit(unitName);
		}
	}

	@Override
	protected String invalidValueMessage(String convertedValue) {
		return DOMMessagesService.Instance.get().invalidElementSizeValue(convertedValue, I18NUtil.enumNames(UnitValue.Unit.concreteUnits()));
	}

	@Override
	public ElementSize deconvert(String convertedValue) throws SerializationException {
		// Null or empty text gives null, not a default size, so callers must handle a missing
		// value.
		if (convertedValue == null || convertedValue.isEmpty()) {
			return null;
		} 
		
		final String constantName = Constants.parseConstantName(convertedValue);
		if (constantName != null) {
			return new ElementSizeConstantValue(constantName);
		}
		
		// The keywords are compared with case, so "AUTO" is not matched here and goes on to the
		// base parser.
		if ("auto".equals(convertedValue)) {
			return ElementSize.AUTO;
		}
		
		if ("fill".equals(convertedValue)) {
			return ElementSize.FILL;
		}
		
		return super.deconvert(convertedValue);
	}

	@Override
	public String convert(ElementSize value) throws SerializationException {
		// The sentinels are compared by identity, which matches their identity-only equals. Any
		// other size is written by the base converter.
		if (value == ElementSize.AUTO) {
			return "auto";
		} else if (value == ElementSize.FILL) {
			return "fill";
		} else {
			return super.convert(value);
		}
	}
}
