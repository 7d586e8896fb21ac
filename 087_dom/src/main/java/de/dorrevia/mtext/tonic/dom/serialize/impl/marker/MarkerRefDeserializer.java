/*
 * Reads a MarkerRef element under a SpanItemParent and installs a FormatDeserializerDelegate in
 * mDelegate. It adds the dataType attribute, converted through DataTypeConverter, to what
 * AbstractMarkerRefDeserializer reads. MarkerRefSerializer writes dataType with the same converter
 * and adds an InputFormat child element.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.data.serialize.impl.DataTypeConverter;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class MarkerRefDeserializer extends AbstractMarkerRefDeserializer<MarkerRef, MarkerRef.Builder>
{
    public static class Factory implements DeserializerFactory<MarkerRef>
    {
        @Override
        public MarkerRefDeserializer createDeserializer()
        {
            return new MarkerRefDeserializer();
        }
    }

    public MarkerRefDeserializer()
    {
        super("MarkerRef");
        // Assigned after super(...), so this delegate is the one mDelegate holds once the
        // constructor returns.
        mDelegate = new FormatDeserializerDelegate();
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        // Uses DataTypeConverter, the converter MarkerRefSerializer writes dataType with, so the
        // string form read here matches the one written.
        mBuilder.setDataType(new DataTypeConverter().deconvert(input.getAttributeValue("dataType")));
    }

    @Override
    protected MarkerRef.Builder createBuilder(Object parent)
    {
        return MarkerRef.builder((SpanItemParent)parent);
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
