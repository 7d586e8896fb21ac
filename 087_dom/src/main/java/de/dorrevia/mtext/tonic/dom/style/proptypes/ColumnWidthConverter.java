/*
 * Reads and writes column widths as auto, a constant reference, a percentage such as 25%, or an
 * absolute unit value handled by UnitValueConverter.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColumnWidthConstantValue;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ColumnWidthConverter implements Converter<ColumnWidth> {
    private final UnitValueConverter mUnitConverter = new UnitValueConverter();

    @Override
    public String convert(ColumnWidth value) throws SerializationException {
        // Constant placeholders are written by their own toString before any other check.
        if (value instanceof Constants.ConverterBasedSupportsConstants) {
            return value.toString();
        }

        // Null and auto both write as "auto".
        if (value == null || ColumnWidth.AUTO.equals(value)) {
            return "auto";
        }
        return mUnitConverter.convert(value.getValue());
    }

    @Override
    public ColumnWidth deconvert(String convertedValue) throws SerializationException {
        // Null reads as the shared auto instance.
        if (convertedValue == null || "auto".equals(convertedValue)) {
            return ColumnWidth.AUTO;
        }

        String constantName = Constants.parseConstantName(convertedValue);
        if (constantName != null) {
            return new ColumnWidthConstantValue(constantName);
        }

        // "25%" gives 25 / 100 = 0.25. A number that fails to parse and a value outside 0–100%
        // both raise IllegalArgumentException (NumberFormatException is a subclass), so both
        // become a SerializationException.
        if (convertedValue.endsWith("%")) {
            try {
                return new ColumnWidth(Float.parseFloat(convertedValue.substring(0, convertedValue.length() - 1)) / 100.0f);
            }
            catch (IllegalArgumentException e) {
                throw new SerializationException(
                                                            DOMMessagesService.Instance.get().invalidColumnWidthValue(convertedValue,
                                                                                                                      I18NUtil.enumNames(UnitValue.Unit.values())));
            }
        }

        return new ColumnWidth(mUnitConverter.deconvert(convertedValue));
    }
}
