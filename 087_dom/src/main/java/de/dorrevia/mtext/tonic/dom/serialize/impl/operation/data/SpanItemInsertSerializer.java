/*
 * Writes a SpanItemInsert operation. After the inherited attributes it adds itemIndex. After the
 * inherited elements it writes the items wrapped in a Value element, which is the layout
 * SpanItemInsertDeserializer reads through its wrapper processor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemInsert;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SpanItemInsertSerializer extends AbstractOperationDataSerializer<SpanItemInsert> {

    public static class Factory implements AbstractSerializer.SerializerFactory<SpanItemInsert> {
        @Override
        public SpanItemInsertSerializer createSerializer() {
            return new SpanItemInsertSerializer();
        }
    }

    public SpanItemInsertSerializer() {
        // Must match the name SpanItemInsertDeserializer passes to its superclass.
        super("SpanItemInsert");
    }

    @Override
    protected void serializeAttributes(SpanItemInsert value, Output output,
                                       SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output ,context);

        serializeAttribute("itemIndex", new IntegerConverter(), value.getItemIndex(), output);
    }

    @Override
    protected void serializeElements(SpanItemInsert value, Output output,
                                     SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output ,context);

        // Unlike SpanItemCopySerializer's serializeChildrenIterable, this call names a wrapper.
        // Renaming Value here needs the same change in the deserializer's
        // WrapperChildElementProcessor.
        serializeIterable("Value", value.getValue(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
