/*
 * Writes a MarkerPageRef with the common marker reference attributes plus pagePosition and
 * pageScope, leaving out each of the two when it equals its default. MarkerPageRefDeserializer
 * reads both back with the same converters.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.marker.AbstractScopedSpanItem;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberPositionConverter;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScopeConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class MarkerPageRefSerializer extends AbstractMarkerRefSerializer<MarkerPageRef>
{
    public static class Factory implements SerializerFactory<MarkerPageRef>
    {
        @Override
        public MarkerPageRefSerializer createSerializer()
        {
            return new MarkerPageRefSerializer();
        }
    }

    public MarkerPageRefSerializer()
    {
        super("MarkerPageRef");
    }

    @Override
    protected void serializeAttributes(MarkerPageRef value, Output output, SerializerContext context) throws
        SerializationException
    {
        super.serializeAttributes(value, output, context);

        // The comparisons use !=, so an attribute is left out only when the value is the very
        // object held in PageNumber.DEFAULT_POSITION or AbstractScopedSpanItem.DEFAULT_SCOPE. A
        // value that is equal to the default but not identical to it would still be written.
        if (value.getPagePosition() != PageNumber.DEFAULT_POSITION)
        {
            serializeAttribute("pagePosition", new PageNumberPositionConverter(), value.getPagePosition(), output);
        }
        if (value.getPageScope() != AbstractScopedSpanItem.DEFAULT_SCOPE)
        {
            serializeAttribute("pageScope", new PageNumberScopeConverter(), value.getPageScope(), output);
        }
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
