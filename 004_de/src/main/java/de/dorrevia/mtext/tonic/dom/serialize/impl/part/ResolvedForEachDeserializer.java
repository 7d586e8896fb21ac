/*
 * Rebuilds a ResolvedForEach from its "ResolvedForEach" element. The alias and index attributes go
 * into the builder, and a Script adopted into the same element becomes its ref. The base class
 * drives the calls. The builder is made without a parent, so this reader accepts any parent
 * object.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.part.ResolvedForEach;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ResolvedForEachDeserializer extends AbstractBuilderDeserializer<ResolvedForEach, ResolvedForEach.Builder> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<ResolvedForEach> {
		@Override
		public ResolvedForEachDeserializer createDeserializer() {
			return new ResolvedForEachDeserializer();
		}
	}

	public ResolvedForEachDeserializer() {
		super("ResolvedForEach");
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);

		mBuilder.setAlias(input.getAttributeValue("alias"));
		// The index text goes through IntegerConverter, the same converter
		// ResolvedForEachSerializer writes it with, so the number round-trips.
		mBuilder.setIndex(new IntegerConverter().deconvert(input.getAttributeValue("index")));
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		// The Script has no element of its own. The serializer writes the ref's attributes, text
		// and child elements straight into the ResolvedForEach element, so it is read back as
		// adopted content.
		registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
			@Override
			public void processDeserializedAdopted(Script adopted) throws SerializationException {
				mBuilder.setRef(adopted);
			}
		});
	}

	@Override
	protected ResolvedForEach.Builder createBuilder(Object parentObject) {
		return ResolvedForEach.builder();
	}

	/**
	 * No parent type is needed. This null, the always-true checkParentObject and a createBuilder
	 * that ignores parentObject all agree.
	 */
	@Override
	protected Class<?> getParentObjectClass() {
		return null;
	}

	@Override
	protected boolean checkParentObject(Object parentObject) {
		return true;
	}
}
