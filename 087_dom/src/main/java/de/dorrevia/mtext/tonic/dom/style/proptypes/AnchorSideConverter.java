/*
 * Converts AnchorSide constants to lowercase text and parses text back case-insensitively with the
 * root locale.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class AnchorSideConverter implements Converter<AnchorSide> {
    @Override
    public String convert( AnchorSide value) throws SerializationException {
        return value.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public AnchorSide deconvert( String convertedValue) throws SerializationException {
        try {
            // A missing value (null) defaults to SAME instead of failing. "opposite" gives
            // OPPOSITE, and any other non-null name leads to the SerializationException below.
            return convertedValue == null ? AnchorSide.SAME : AnchorSide.valueOf( convertedValue.toUpperCase(Locale.ROOT));
        } catch ( IllegalArgumentException e) {
            final DOMMessagesService msgs = DOMMessagesService.Instance.get();
            throw new SerializationException( msgs.invalidEnumPropertyValue( convertedValue, msgs.propertyAnchorSide(),
                I18NUtil.enumNames( AnchorSide.values())));
        }
    }
}
