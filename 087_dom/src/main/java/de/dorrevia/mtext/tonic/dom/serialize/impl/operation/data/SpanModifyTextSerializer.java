/*
 * Writes a SpanModifyText operation. After the inherited attributes, it adds the text as a value
 * attribute, which SpanModifyTextDeserializer reads back as a plain string; no child elements of
 * its own are added.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SpanModifyText;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SpanModifyTextSerializer extends AbstractOperationDataSerializer<SpanModifyText> {

    public static class Factory implements AbstractSerializer.SerializerFactory<SpanModifyText> {

        public SpanModifyTextSerializer createSerializer() {
            return new SpanModifyTextSerializer();
        }

    }

    public SpanModifyTextSerializer() {
        super("SpanModifyText");
    }

    @Override
    protected void serializeAttributes(SpanModifyText object, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(object, output, context);
        // The overload without a converter writes the value as it is, matching the deserializer,
        // which stores the attribute text unconverted.
        serializeAttribute("value", object.getValue(), output);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
