/*
 * Writes a TextInsertionCheckOption as one element, with its codepage as an attribute and its type
 * as the element text. serializeAttributes and serializeElementText each run the inherited step
 * first and then add their own part. The type is turned into text by context.getSerializedText,
 * using a TextInsertionCheckConverter.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.TextInsertionCheckOption;

/**
 * Serializes a {@link TextInsertionCheckOption}.
 */
public class TextInsertionCheckOptionSerializer extends AbstractSerializer<TextInsertionCheckOption> {
    /**
     * Factory for creating {@link TextInsertionCheckOptionSerializer}.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<TextInsertionCheckOption> {

        @Override
        public TextInsertionCheckOptionSerializer createSerializer() {
            return new TextInsertionCheckOptionSerializer();
        }
    }

    public TextInsertionCheckOptionSerializer() {
        super("TextInsertionCheckOption");
    }

    @Override
    protected void serializeAttributes(TextInsertionCheckOption value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // The codepage goes only into this attribute and is not repeated in the element text.
        serializeAttribute("codepage", value.getCodepage(), output);
    }

    @Override
    protected void serializeElementText(TextInsertionCheckOption value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElementText(value, output, context);

        // The element text comes only from getType, converted by TextInsertionCheckConverter; the
        // option itself is passed along to getSerializedText as well.
        serializeText(context.getSerializedText(value, new TextInsertionCheckConverter(), value.getType()), output);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
