/*
 * Reads a MarkerPageRef element under a SpanItemParent and installs a FormatDeserializerDelegate
 * in mDelegate. On top of the common marker reference attributes, it converts pagePosition and
 * pageScope to their typed values. MarkerPageRefSerializer writes those two attributes only when
 * they differ from their defaults.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberPositionConverter;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScopeConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class MarkerPageRefDeserializer extends AbstractMarkerRefDeserializer<MarkerPageRef, MarkerPageRef.Builder>
{
    public static class Factory implements DeserializerFactory<MarkerPageRef>
    {
        @Override
        public MarkerPageRefDeserializer createDeserializer()
        {
            return new MarkerPageRefDeserializer();
        }
    }

    public MarkerPageRefDeserializer()
    {
        super("MarkerPageRef");
        mDelegate = new FormatDeserializerDelegate();
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        // Both attributes are read unconditionally. When the serializer left one out because it
        // held the default, the converter receives whatever getAttributeValue returns for a
        // missing name. A round trip therefore restores the default only if the converter maps
        // that result back to it.
        mBuilder.setPagePosition(new PageNumberPositionConverter().deconvert(input.getAttributeValue("pagePosition")));
        mBuilder.setPageScope(new PageNumberScopeConverter().deconvert(input.getAttributeValue("pageScope")));
    }

    @Override
    protected MarkerPageRef.Builder createBuilder(Object parent)
    {
        return MarkerPageRef.builder((SpanItemParent)parent);
    }

    protected Class<?> getParentObjectClass()
    {
        return SpanItemParent.class;
    }

    protected boolean checkParentObject(Object parent)
    {
        return (parent instanceof SpanItemParent);
    }
}
