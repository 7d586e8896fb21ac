/*
 * Converts PlotMarkerType constants to lowercase names and back, so TRIANGLEUP serializes as
 * "triangleup" and "Circle" parses as CIRCLE.
 */
package de.dorrevia.mtext.tonic.charts.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

/**
 * {@link Converter} to convert {@link PlotMarkerType} values to String and back.
 */
public class PlotMarkerTypeConverter implements Converter<PlotMarkerType> {

    @Override
    public String convert(PlotMarkerType value) throws SerializationException {
        // Locale.ROOT keeps the case mapping the same whatever the JVM default locale is.
        return value == null ? null : value.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public PlotMarkerType deconvert(String convertedValue) throws SerializationException {
        try {
            // Null or empty text maps to null, and other text is uppercased first, so any letter
            // case is accepted.
            return (convertedValue == null || convertedValue.isEmpty()) ? null
                    : PlotMarkerType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            final DOMMessagesService messages = DOMMessagesService.Instance.get();
            // An unmatched name is reported with the rejected text, the type name and the allowed
            // names.
            throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, "PlotMarkerType", I18NUtil.enumNames(PlotMarkerType.values())));
        }
    }
}
