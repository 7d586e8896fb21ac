/*
 * Writes a FallbackContent as a FallbackContent element in the tonic dom namespace. It writes no
 * attributes of its own, and each item of getContent becomes a child element after whatever the
 * base class writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.part.ref.FallbackContent;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class FallbackContentSerializer extends AbstractSerializer<FallbackContent> {
	public static class Factory implements SerializerFactory<FallbackContent> {
		@Override
		public FallbackContentSerializer createSerializer() {
			return new FallbackContentSerializer();
		}
	}
	
	public FallbackContentSerializer() {
		super("FallbackContent");
	}

	@Override
	protected void serializeElements(FallbackContent value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		
		// Because super runs first, the content children follow any base-class elements, in the
		// iteration order of getContent.
		serializeChildrenIterable(value.getContent(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
