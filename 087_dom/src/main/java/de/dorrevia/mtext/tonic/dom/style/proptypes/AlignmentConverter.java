/*
 * Four alignment choices that AlignmentConverter maps to and from lowercase names.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

/**
 * Converts Alignment constants to lowercase text and parses text back case-insensitively through
 * root-locale upper-casing, so "stretch" yields STRETCH. An unknown name becomes a
 * SerializationException naming the alignment property and listing every valid constant.
 */
public class AlignmentConverter implements Converter<Alignment> {
    @Override
    public String convert( Alignment value) throws SerializationException {
        return value.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public Alignment deconvert( String convertedValue) throws SerializationException {
        try {
            // A null input fails with NullPointerException from toUpperCase; only
            // IllegalArgumentException from valueOf is turned into a SerializationException.
            return Alignment.valueOf( convertedValue.toUpperCase(Locale.ROOT));
        } catch ( IllegalArgumentException e) {
            final DOMMessagesService msgs = DOMMessagesService.Instance.get();
            throw new SerializationException( msgs.invalidEnumPropertyValue( convertedValue, msgs.propertyAlignment(),
                I18NUtil.enumNames( Alignment.values())));
        }
    }
}
