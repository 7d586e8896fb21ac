/*
 * Writes a SpanItemCopy operation-data object through the shared serializer base. The base class's
 * attributes and elements come first. After them come the copy's marker-target flag and new index
 * as attributes, then its new position as a named element, and finally its value items as
 * children.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemCopy;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link SpanItemCopy}.
 *
 */
public class SpanItemCopySerializer extends AbstractOperationDataSerializer<SpanItemCopy>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<SpanItemCopy>
    {
        /**
         * Returns a new instance on every call, so callers never share a serializer.
         */
        public SpanItemCopySerializer createSerializer()
        {
            return new SpanItemCopySerializer();
        }
    }

    /** Ctor */
    public SpanItemCopySerializer()
    {
        super("SpanItemCopy");
    }

    protected void serializeAttributes(SpanItemCopy obj, Output out, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(obj, out, context);
        // Attributes are written before elements. Each block starts with the base class's output,
        // so inherited content always comes before the copy-specific values.
        serializeAttribute("markerTarget", new BooleanConverter(), obj.isMarkerTarget(), out);
        serializeAttribute("newIndex", new IntegerConverter(), obj.getNewIndex(), out);
    }

    protected void serializeElements(SpanItemCopy obj, Output out, SerializerContext context) throws SerializationException
    {
        super.serializeElements(obj, out, context);
        serializeElement("NewPosition", obj.getNewPosition(), out, context);
        // The value items go to serializeChildrenIterable with no wrapper name.
        // SpanItemInsertSerializer does it differently: it writes its items under a named 'Value'
        // element.
        serializeChildrenIterable(obj.getValue(), out, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
