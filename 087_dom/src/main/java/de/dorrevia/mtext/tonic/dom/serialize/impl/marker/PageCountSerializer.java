/*
 * Writes a PageCount marker as a "PageCount" element in the dom namespace, with nothing beyond
 * what the scoped span item base writes. The Factory returns a new instance on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class PageCountSerializer extends AbstractScopedSpanItemSerializer<PageCount>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<PageCount>
    {
        @Override
        public PageCountSerializer createSerializer()
        {
            return new PageCountSerializer();
        }
    }

    public PageCountSerializer()
    {
        super("PageCount");
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
