/*
 * Writes a Marker element: the name and rendered attributes after the base attributes, then each
 * item of the marker as a child element through serializeChildrenIterable. MarkerDeserializer
 * reads it back by tag name, so any new item type written here also needs a processor registered
 * there.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class MarkerSerializer extends AbstractSerializer<Marker>
{
    public static class Factory implements SerializerFactory<Marker>
    {
        @Override
        public MarkerSerializer createSerializer()
        {
            return new MarkerSerializer();
        }
    }

    public MarkerSerializer()
    {
        super("Marker");
    }

    @Override
    protected void serializeAttributes(Marker value, Output output, SerializerContext context) throws
        SerializationException
    {
        super.serializeAttributes(value, output, context);
        serializeAttribute("name", value.getName(), output);
        // rendered goes through BooleanConverter, the same converter MarkerDeserializer reads it
        // with.
        serializeAttribute("rendered", new BooleanConverter(), value.isRendered(), output);
    }

    @Override
    protected void serializeElements(Marker value, Output output, SerializerContext context) throws
        SerializationException
    {
        super.serializeElements(value, output, context);
        // Items are written after the base elements, in the order getItems yields them.
        serializeChildrenIterable(value.getItems(), output, context);
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
