/*
 * Writes an InlineImage as an InlineImage element in the tonic dom namespace. It adds only a Style
 * element after whatever AbstractImageSerializer writes, and InlineImageDeserializer registers a
 * processor for the same Style name.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class InlineImageSerializer extends AbstractImageSerializer<InlineImage> {
	public static class Factory implements SerializerFactory<InlineImage> {
		@Override
		public InlineImageSerializer createSerializer() {
			return new InlineImageSerializer();
		}
	}

	public InlineImageSerializer() {
		super("InlineImage");
	}

	@Override
	protected void serializeElements(InlineImage value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeElements(value, output, context);

		// Style lands after the inherited elements because the superclass call runs first.
		serializeElement("Style", value.getStyle(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
