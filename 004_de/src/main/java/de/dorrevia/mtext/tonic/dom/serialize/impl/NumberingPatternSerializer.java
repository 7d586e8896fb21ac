/*
 * Writes a NumberingPattern under the element name "Localizable". It writes the inherited
 * attributes plus a "translation" attribute produced by NumberingPatternConverter, then the
 * localized value as the element's text.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering.NumberingPatternConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class NumberingPatternSerializer extends AbstractSerializer<NumberingPattern> {

    public static class Factory implements AbstractSerializer.SerializerFactory<NumberingPattern> {
        @Override
        public NumberingPatternSerializer createSerializer() {
            return new NumberingPatternSerializer();
        }
    }

    public NumberingPatternSerializer() {
        super("Localizable");
    }

    @Override
    protected void serializeAttributes(NumberingPattern value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);
        // Unlike the other serializers here, this attribute is written by the converter's own
        // convert call on the output rather than through serializeAttribute.
        new NumberingPatternConverter(false).convert("translation", value, output);
    }

    @Override
    protected void serializeElementText(NumberingPattern value, Output output, SerializerContext context)
            throws SerializationException {
        // The inherited element-text step is not called, so the localized value is the only text
        // written for this element.
        output.writeCharacters(value.getLocalized().getValue());
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
