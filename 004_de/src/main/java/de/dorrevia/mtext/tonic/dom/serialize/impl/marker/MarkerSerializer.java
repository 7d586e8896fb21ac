/*
 * Writes a Marker as an element named Marker. It adds a name attribute, a rendered flag and then
 * each of the marker's items as a child element, all after what AbstractSerializer emits. The
 * Factory creates a new serializer on every call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for Marker.
 * 
 */
public class MarkerSerializer extends AbstractSerializer<Marker> {
	public static class Factory implements AbstractSerializer.SerializerFactory<Marker> {
		@Override
		public MarkerSerializer createSerializer() {
			return new MarkerSerializer();
		}
	}

	public MarkerSerializer() {
		super("Marker");
	}

    @Override
    protected void serializeAttributes(Marker value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("name", value.getName(), output);
        // The rendered flag is turned into text by BooleanConverter instead of being written
        // directly.
        serializeAttribute("rendered", new BooleanConverter(), value.isRendered(), output);
    }

    @Override
    protected void serializeElements(Marker value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Items are written in the order getItems iterates them, after any inherited child
        // elements.
        serializeChildrenIterable(value.getItems(), output, context);
    }

    @Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
