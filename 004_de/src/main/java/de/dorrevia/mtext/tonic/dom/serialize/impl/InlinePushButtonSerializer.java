/*
 * Writes an InlinePushButton as element "InlinePushButton". The attributes are the inherited ones
 * plus a localized "title". The elements are the inherited ones, then Style, then each child in
 * iteration order. InlinePushButtonDeserializer reads back these same names, so renaming one side
 * breaks round trips.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class InlinePushButtonSerializer extends AbstractInlineFieldSerializer<InlinePushButton> {

    public static class Factory implements AbstractSerializer.SerializerFactory<InlinePushButton> {
        @Override
        public InlinePushButtonSerializer createSerializer() {
            return new InlinePushButtonSerializer();
        }
    }

    public InlinePushButtonSerializer() {
        super("InlinePushButton");
    }

    @Override
    protected void serializeAttributes(InlinePushButton value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);

        // The title goes through LocalizableConverter as a multi-attribute, and the deserializer
        // hands the whole input to the same converter to rebuild it.
        serializeMultiAttribute("title", new LocalizableConverter(), value.getTitle(), output);
    }

    @Override
    protected void serializeElements(InlinePushButton value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);

        serializeElement("Style", value.getStyle(), output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
