/*
 * Writes a NoteRef as a NoteRef element carrying id and produceHyperlink attributes after those
 * AbstractSerializer writes. serializeElements is not overridden here. NoteRefDeserializer reads
 * the same two attribute names back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for NoteRef.
 * 
 */
public class NoteRefSerializer extends AbstractSerializer<NoteRef> {
	public static class Factory implements AbstractSerializer.SerializerFactory<NoteRef> {
		@Override
		public NoteRefSerializer createSerializer() {
			return new NoteRefSerializer();
		}
	}

	public NoteRefSerializer() {
		super("NoteRef");
	}

	@Override
    protected void serializeAttributes(NoteRef value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        // The id is written as the plain string from getId, with no converter.
        serializeAttribute("id", value.getId(), output);
        // The flag goes through BooleanConverter, matching the converter NoteRefDeserializer uses
        // to decode it.
        serializeAttribute("produceHyperlink", new BooleanConverter(), value.getProduceHyperlink(), output);
    }

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
