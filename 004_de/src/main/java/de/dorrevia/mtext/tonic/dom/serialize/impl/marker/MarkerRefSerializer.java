/*
 * Writes a MarkerRef as an element named MarkerRef. It adds a dataType attribute and an
 * InputFormat child element after whatever AbstractMarkerRefSerializer writes. Both serialize
 * overrides call their superclass first, so the inherited output comes before these additions. The
 * Factory creates a new serializer on every call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.data.serialize.impl.DataTypeConverter;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for MarkerRef.
 * 
 */
public class MarkerRefSerializer extends AbstractMarkerRefSerializer<MarkerRef> {
    public static class Factory implements AbstractSerializer.SerializerFactory<MarkerRef> {
        @Override
        public MarkerRefSerializer createSerializer() {
            return new MarkerRefSerializer();
        }
    }

    public MarkerRefSerializer() {
        super("MarkerRef");
    }

    @Override
    protected void serializeAttributes(MarkerRef value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);
        // The data type is turned into attribute text by a fresh DataTypeConverter rather than
        // written as a raw string.
        serializeAttribute("dataType", new DataTypeConverter(), value.getDataType(), output);
    }

    @Override
    protected void serializeElements(MarkerRef value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // InputFormat is written after the inherited elements, so it follows them in the output.
        serializeElement("InputFormat", value.getInputFormat(), output, context);
    }

    @Override
    protected String getNamespace() {
        // This is the same namespace string the other serializers in this package return.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
