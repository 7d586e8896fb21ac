/*
 * Writes a ResolvedForEach as a "ResolvedForEach" element in the dom namespace, the counterpart of
 * ResolvedForEachDeserializer. Alias and index become attributes. The Script held as ref gets no
 * wrapper element: in each of the three phases (attributes, text, child elements), the adopted
 * helpers add the ref's share to this same element.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ResolvedForEach;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ResolvedForEachSerializer extends AbstractSerializer<ResolvedForEach> {
	public static class Factory implements AbstractSerializer.SerializerFactory<ResolvedForEach> {
		@Override
		public ResolvedForEachSerializer createSerializer() {
			return new ResolvedForEachSerializer();
		}
	}

	public ResolvedForEachSerializer() {
		super("ResolvedForEach");
	}

	@Override
	protected void serializeAttributes(ResolvedForEach object, Output output, SerializerContext context)
	        throws SerializationException {
		super.serializeAttributes(object, output, context);

		serializeAttribute("alias", object.getAlias(), output);
		// IntegerConverter turns the index into attribute text, and the deserializer reads it back
		// with the same converter.
		serializeAttribute("index", new IntegerConverter(), object.getIndex(), output);
		// The ref's attributes sit on the element beside alias and index.
		serializeAdoptedAttributes(object.getRef(), output, context);
	}

	@Override
	protected void serializeElementText(ResolvedForEach object, Output output, SerializerContext context) throws SerializationException {
		super.serializeElementText(object, output, context);

		// The ref supplies the element text after the base class has written its own.
		serializeAdoptedElementText(object.getRef(), output, context);
	}

	@Override
	protected void serializeElements(ResolvedForEach object, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(object, output, context);

		// The ref's child elements follow whatever child elements the base class writes.
		serializeAdoptedElements(object.getRef(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
