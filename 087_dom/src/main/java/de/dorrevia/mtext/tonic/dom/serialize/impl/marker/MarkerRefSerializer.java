/*
 * Writes a MarkerRef. After the common marker reference attributes it adds dataType, and after the
 * common child elements it adds an InputFormat element taken from getInputFormat.
 * MarkerRefDeserializer reads dataType back with the same converter.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.data.serialize.impl.DataTypeConverter;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class MarkerRefSerializer extends AbstractMarkerRefSerializer<MarkerRef>
{
    public static class Factory implements SerializerFactory<MarkerRef>
    {
        @Override
        public MarkerRefSerializer createSerializer()
        {
            return new MarkerRefSerializer();
        }
    }

    public MarkerRefSerializer()
    {
        super("MarkerRef");
    }

    @Override
    protected void serializeAttributes(MarkerRef value, Output output, SerializerContext context) throws
        SerializationException
    {
        // dataType is written without any comparison against a default, unlike the page attributes
        // in MarkerPageRefSerializer.
        super.serializeAttributes(value, output, context);
        serializeAttribute("dataType", new DataTypeConverter(), value.getDataType(), output);
    }

    @Override
    protected void serializeElements(MarkerRef value, Output output, SerializerContext context) throws
        SerializationException
    {
        super.serializeElements(value, output, context);
        // InputFormat is written after the elements produced by the superclass, so it follows them
        // in the output.
        serializeElement("InputFormat", value.getInputFormat(), output, context);
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
