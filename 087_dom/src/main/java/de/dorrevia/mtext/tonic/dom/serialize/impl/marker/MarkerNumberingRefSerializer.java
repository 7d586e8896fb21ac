/*
 * Writes a MarkerNumberingRef under the element name MarkerNumberingRef and leaves all attributes
 * and children to AbstractMarkerRefSerializer. Only the element name and the namespace are fixed
 * here, and the name must match the one MarkerNumberingRefDeserializer is constructed with.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;

public class MarkerNumberingRefSerializer extends AbstractMarkerRefSerializer<MarkerNumberingRef>
{
    public static class Factory implements SerializerFactory<MarkerNumberingRef>
    {
        @Override
        public MarkerNumberingRefSerializer createSerializer()
        {
            return new MarkerNumberingRefSerializer();
        }
    }

    public MarkerNumberingRefSerializer()
    {
        super("MarkerNumberingRef");
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
