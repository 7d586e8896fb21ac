/*
 * Converts LineType values to lowercase names and back, reading null as NONE.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class LineTypeConverter implements Converter<LineType> {

    @Override
    public String convert(final LineType value) throws SerializationException {
        // Expects a non-null value.
        return value.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public LineType deconvert(final String convertedValue) throws SerializationException {
        try {
            // Only null maps to NONE. An empty string reaches valueOf, fails and becomes a
            // SerializationException, as does any unknown name. Letter case is ignored, so
            // "Dashed" gives DASHED.
            return convertedValue == null ? LineType.NONE : LineType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            DOMMessagesService messages = DOMMessagesService.Instance.get();

            throw new SerializationException(messages.invalidEnumPropertyValue(convertedValue, messages.propertyLineType(),
                    I18NUtil.enumNames(LineType.values())));
        }
    }

}
