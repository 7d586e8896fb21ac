/*
 * Writes InlineFieldStyleVariant objects using the shared style-variant serializer, supplying only
 * the element name and a fixed namespace URN.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class InlineFieldStyleVariantSerializer extends AbstractStyleVariantSerializer<InlineFieldStyleVariant> {

	public static class Factory implements AbstractSerializer.SerializerFactory<InlineFieldStyleVariant> {
		@Override
		public InlineFieldStyleVariantSerializer createSerializer() {
			return new InlineFieldStyleVariantSerializer();
		}
	}

	public InlineFieldStyleVariantSerializer() {
		// Uses the same name string as InlineFieldStyleVariantDeserializer.
		super("InlineFieldStyleVariant");
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}

}
