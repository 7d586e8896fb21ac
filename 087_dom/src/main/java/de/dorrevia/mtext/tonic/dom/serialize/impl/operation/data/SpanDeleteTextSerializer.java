/*
 * Writes a SpanDeleteText operation. The inherited attribute step runs first, then length and
 * backspace are added as attributes, which SpanDeleteTextDeserializer reads back under the same
 * names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SpanDeleteText;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SpanDeleteTextSerializer extends AbstractOperationDataSerializer<SpanDeleteText> {

    public static class Factory implements AbstractSerializer.SerializerFactory<SpanDeleteText> {
        @Override
        public SpanDeleteTextSerializer createSerializer() {
            return new SpanDeleteTextSerializer();
        }
    }

    public SpanDeleteTextSerializer() {
        // This name must equal the one SpanDeleteTextDeserializer passes to its superclass, so the
        // written output pairs with the matching reader.
        super("SpanDeleteText");
    }

    @Override
    protected void serializeAttributes(SpanDeleteText value, Output output,
                                       SerializerContext context)
            throws SerializationException {

        super.serializeAttributes(value, output, context);

        serializeAttribute("length", new IntegerConverter(), value.getLength(), output);
        // BooleanConverter turns isBackspace into attribute text, which BooleanConverter.deconvert
        // parses on the reading side.
        serializeAttribute("backspace", new BooleanConverter(), value.isBackspace(), output);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
