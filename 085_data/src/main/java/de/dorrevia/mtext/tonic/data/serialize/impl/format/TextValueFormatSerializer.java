/*
 * Writes a TextValueFormat element in the tonic dom namespace. The output is the parent
 * serializer's content followed by the escape options as a nested EscapeOptions element, which
 * TextValueFormatDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.format.TextValueFormat;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TextValueFormatSerializer extends AbstractTextValueFormatSerializer<TextValueFormat> {

    public static class Factory implements SerializerFactory<TextValueFormat> {

        public TextValueFormatSerializer createSerializer() {
            return new TextValueFormatSerializer();
        }
    }

    public TextValueFormatSerializer() {
        super("TextValueFormat");
    }

    @Override
    protected void serializeElements(final TextValueFormat value, final Output output,
                                     final SerializerContext context) throws SerializationException {
        // The parent's child elements are written first, so EscapeOptions comes after them in the
        // output.
        super.serializeElements(value, output, context);
        serializeElement("EscapeOptions", value.getEscapeOptions(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
