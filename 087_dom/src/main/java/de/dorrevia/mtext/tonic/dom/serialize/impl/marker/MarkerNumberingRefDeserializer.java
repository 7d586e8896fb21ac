/*
 * Reads a MarkerNumberingRef element under a SpanItemParent, adding no attributes beyond those
 * AbstractMarkerRefDeserializer reads. MarkerNumberingRefSerializer is its writing counterpart.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;

public class MarkerNumberingRefDeserializer
    extends AbstractMarkerRefDeserializer<MarkerNumberingRef, MarkerNumberingRef.Builder>
{
    public static class Factory implements DeserializerFactory<MarkerNumberingRef>
    {
        @Override
        public MarkerNumberingRefDeserializer createDeserializer()
        {
            return new MarkerNumberingRefDeserializer();
        }
    }

    public MarkerNumberingRefDeserializer()
    {
        super("MarkerNumberingRef");
        // Assigned after super(...) has run, so this FormatDeserializerDelegate is what mDelegate
        // holds once construction finishes, whatever the superclass constructor put there.
        mDelegate = new FormatDeserializerDelegate();
    }

    @Override
    protected MarkerNumberingRef.Builder createBuilder(Object parent)
    {
        return MarkerNumberingRef.builder((SpanItemParent)parent);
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
