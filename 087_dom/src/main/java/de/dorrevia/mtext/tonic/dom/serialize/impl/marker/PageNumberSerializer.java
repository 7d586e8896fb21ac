/*
 * Writes a PageNumber marker as a "PageNumber" element in the dom namespace. The scoped span item
 * base writes the shared attributes, and this class adds "position" only when it differs from the
 * default.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberPositionConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class PageNumberSerializer extends AbstractScopedSpanItemSerializer<PageNumber>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<PageNumber>
    {
        @Override
        public PageNumberSerializer createSerializer()
        {
            return new PageNumberSerializer();
        }
    }

    public PageNumberSerializer()
    {
        super("PageNumber");
    }

    @Override
    protected void serializeAttributes(PageNumber pageNumber, Output serializer, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(pageNumber, serializer, context);
        // Comparing with DEFAULT_POSITION keeps the default value out of the output, so a page
        // number at the default position is written with no "position" attribute at all.
        if (pageNumber.getPosition() != PageNumber.DEFAULT_POSITION)
        {
            PageNumberPositionConverter converter = new PageNumberPositionConverter();
            serializeAttribute("position", converter, pageNumber.getPosition(), serializer);
        }
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
