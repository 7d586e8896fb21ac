/*
 * Writes a FallbackContent as a "FallbackContent" element whose children are its content parts,
 * each written as its own child element. FallbackContentDeserializer reads them back into one
 * list. Because the class works with the raw FallbackContent type, serializeElements suppresses
 * unchecked warnings.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.part.ref.FallbackContent;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class FallbackContentSerializer extends
        AbstractSerializer<FallbackContent> {

    public static class Factory implements
            AbstractSerializer.SerializerFactory<FallbackContent> {
        @Override
        public FallbackContentSerializer createSerializer() {
            return new FallbackContentSerializer();
        }
    }

    public FallbackContentSerializer() {
        super("FallbackContent");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void serializeElements(FallbackContent value, Output output,
            SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // The parts are written after the base class's elements, in the order getContent yields
        // them.
        serializeChildrenIterable(value.getContent(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
