/*
 * Writes a SpanItemInsert. After the base class's attributes and elements, it adds the item index
 * as the 'itemIndex' attribute and the inserted items as an iterable wrapped in a 'Value' element.
 * SpanItemInsertDeserializer reads back these same attribute and wrapper names, so renaming either
 * one here must be matched there.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemInsert;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link de.dorrevia.mtext.tonic.dom.operation.data.SpanItemInsert}.
 *
 */
public class SpanItemInsertSerializer extends AbstractOperationDataSerializer<SpanItemInsert>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<SpanItemInsert>
    {
        public SpanItemInsertSerializer createSerializer()
        {
            // Returns a new instance on each call.
            return new SpanItemInsertSerializer();
        }
    }

    /** Ctor */
    public SpanItemInsertSerializer()
    {
        super("SpanItemInsert");
    }

    protected void serializeAttributes(SpanItemInsert obj, Output out, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(obj, out, context);
        serializeAttribute("itemIndex", new IntegerConverter(), obj.getItemIndex(), out);
    }

    protected void serializeElements(SpanItemInsert obj, Output out, SerializerContext context) throws SerializationException
    {
        super.serializeElements(obj, out, context);
        // 'Value' is the wrapper element name the deserializer registers its item processors
        // under.
        serializeIterable("Value", obj.getValue(), out, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
