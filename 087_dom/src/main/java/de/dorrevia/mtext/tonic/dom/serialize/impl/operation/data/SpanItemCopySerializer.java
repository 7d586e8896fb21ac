/*
 * Writes a SpanItemCopy operation. After the inherited attributes it adds markerTarget and
 * newIndex as attributes. After the inherited elements it writes a NewPosition element, then the
 * copied items directly as child elements without a wrapper, which is the layout
 * SpanItemCopyDeserializer reads.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemCopy;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SpanItemCopySerializer extends AbstractOperationDataSerializer<SpanItemCopy> {

    public static class Factory implements AbstractSerializer.SerializerFactory<SpanItemCopy> {
        @Override
        public SpanItemCopySerializer createSerializer() {
            return new SpanItemCopySerializer();
        }
    }

    public SpanItemCopySerializer() {
        super("SpanItemCopy");
    }

    @Override
    protected void serializeAttributes(SpanItemCopy value, Output output,
                                       SerializerContext context)
            throws SerializationException {

        super.serializeAttributes(value, output, context);

        serializeAttribute("markerTarget", new BooleanConverter(), value.isMarkerTarget(), output);
        serializeAttribute("newIndex", new IntegerConverter(), value.getNewIndex(), output);
    }

    @Override
    protected void serializeElements(SpanItemCopy value, Output output,
                                     SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);

        // Written under the name NewPosition, the element name SpanItemCopyDeserializer registers
        // for its TreePosition prop.
        serializeElement("NewPosition", value.getNewPosition(), output, context);
        // Each item becomes its own child element, so the reader needs a processor for each item
        // type. SpanItemInsert instead wraps its items in a Value element.
        serializeChildrenIterable(value.getValue(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
