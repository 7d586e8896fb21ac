/*
 * Writes a Note as a Note element, adding to what NonLeafContentElementSerializer emits. It writes
 * a type attribute through NoteTypeConverter, then a Style element, then each child of the note in
 * iteration order. These names match the ones NoteDeserializer looks for.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.marker.NoteTypeConverter;
import de.dorrevia.mtext.tonic.dom.serialize.impl.NonLeafContentElementSerializer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for Note.
 * 
 */
public class NoteSerializer extends NonLeafContentElementSerializer<Note> {
	public static class Factory implements AbstractSerializer.SerializerFactory<Note> {
		@Override
		public NoteSerializer createSerializer() {
			return new NoteSerializer();
		}
	}

	public NoteSerializer() {
		super("Note");
	}

	@Override
	protected void serializeAttributes(Note value, Output output,
			SerializerContext context) throws SerializationException {
		super.serializeAttributes(value, output, context);
		// The type is encoded by NoteTypeConverter, which NoteDeserializer also uses to decode it.
		serializeAttribute("type", new NoteTypeConverter(), value.getType(), output);
	}

	@Override
	protected void serializeElements(Note value, Output output,
			SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		// Style is written before the children, so it comes first among the elements this class
		// adds.
		serializeElement("Style", value.getStyle(), output, context);
		serializeChildrenIterable(value.getChildren(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
