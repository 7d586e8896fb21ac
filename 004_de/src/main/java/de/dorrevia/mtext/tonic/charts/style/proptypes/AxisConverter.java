/*
 * Converts Axis constants to lowercase names and back, so Y serializes as "y" and "Both" parses as
 * BOTH.
 */
package de.dorrevia.mtext.tonic.charts.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * {@link Converter} to convert {@link Axis} values to String and back.
 */
public class AxisConverter implements Converter<Axis> {

    @Override
    public String convert(Axis value) throws SerializationException {
        return value == null ? null : value.name().toLowerCase();
    }

    @Override
    public Axis deconvert(String convertedValue) throws SerializationException {
        try {
            // Null or empty text yields null instead of failing, and other text is uppercased
            // before the lookup.
            return (convertedValue == null || convertedValue.isEmpty()) ? null
                    : Axis.valueOf(convertedValue.toUpperCase());
        } catch (IllegalArgumentException e) {
            final DOMMessagesService messages = DOMMessagesService.Instance.get();
            // Unknown text such as "z" becomes a SerializationException that lists the allowed
            // names.
            throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, "Axis", I18NUtil.enumNames(Axis.values())));
        }
    }
}
