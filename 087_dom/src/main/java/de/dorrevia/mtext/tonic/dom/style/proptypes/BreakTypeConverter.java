package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Maps BreakType constants to lowercase names such as "page_forced" and back by upper-casing. An
 * unknown name raises a SerializationException that lists the valid names.
 */
public class BreakTypeConverter implements Converter<BreakType> {
    @Override
    public String convert( BreakType value) throws SerializationException {
        return value.toString().toLowerCase();
    }

    @Override
    public BreakType deconvert( String convertedValue) throws SerializationException {
        try {
            // Case conversion here uses the default locale, not Locale.ROOT. A null input throws
            // NullPointerException instead of SerializationException.
            return BreakType.valueOf( convertedValue.toUpperCase());
        } catch ( IllegalArgumentException e) {
            final DOMMessagesService msgs = DOMMessagesService.Instance.get();
            throw new SerializationException( msgs.invalidEnumPropertyValue( convertedValue, msgs.propertyBreakType(),
                I18NUtil.enumNames( BreakType.values())));
        }
    }
}
