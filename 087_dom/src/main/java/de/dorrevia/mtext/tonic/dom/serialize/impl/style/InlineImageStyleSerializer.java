/*
 * Writes an InlineImageStyle: serializeElements first emits whatever the base style serializer
 * writes, then the style's variants as an iterable under the name Variants, in the namespace
 * urn:dorrevia:mtext:tonic:dom. The nested Factory returns a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class InlineImageStyleSerializer extends AbstractStyleSerializer<InlineImageStyle> {

	public static class Factory implements AbstractSerializer.SerializerFactory<InlineImageStyle> {
		@Override
		public InlineImageStyleSerializer createSerializer() {
			return new InlineImageStyleSerializer();
		}
	}

	public InlineImageStyleSerializer() {
		super("InlineImageStyle");
	}

	@Override
	protected void serializeElements(InlineImageStyle object, Output output, SerializerContext context)
			throws SerializationException {
		// Base elements go out before Variants, so this order fixes where the variants appear in
		// the output.
		super.serializeElements(object, output, context);

		serializeIterable("Variants", object.getVariants(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}

}
