/*
 * Writes a SpanItemWrapToMarker operation's data. After the base operation-data attributes it adds
 * the list of item indexes and the single item index. After the base elements it writes the value
 * collection as "Value" content. The nested factory gives each caller a fresh serializer, and all
 * output goes under the shared tonic DOM namespace.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemWrapToMarker;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerArrayConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link SpanItemWrapToMarker}.
 */
public class SpanItemWrapToMarkerSerializer extends AbstractOperationDataSerializer<SpanItemWrapToMarker>
{
    /**
     * Each createSerializer call returns a new instance, so no serializer object is shared between
     * callers.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<SpanItemWrapToMarker>
    {
        @Override
        public SpanItemWrapToMarkerSerializer createSerializer()
        {
            return new SpanItemWrapToMarkerSerializer();
        }
    }

    public SpanItemWrapToMarkerSerializer()
    {
        super(SpanItemWrapToMarker.class.getSimpleName());
    }

    @Override
    protected void serializeAttributes(SpanItemWrapToMarker value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        serializeAttribute("itemIndexes", new IntegerArrayConverter(), value.getItemIndexes(), output);
        // getItemIndex yields a primitive int, so it is boxed before it is handed to the
        // IntegerConverter.
        serializeAttribute("itemIndex", new IntegerConverter(), Integer.valueOf(value.getItemIndex()), output);
    }

    @Override
    protected void serializeElements(SpanItemWrapToMarker value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeElements(value, output, context);
        serializeIterable("Value", value.getValue(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
