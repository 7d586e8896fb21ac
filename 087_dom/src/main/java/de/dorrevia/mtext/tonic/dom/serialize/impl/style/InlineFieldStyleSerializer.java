/*
 * Writes an InlineFieldStyle by letting the superclass emit its own elements first, then appending
 * the variants and the child element styles. The factory supplies a new instance on each call, and
 * the namespace is fixed.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Object serializer for {@link InlineFieldStyle}s.
 */
public class InlineFieldStyleSerializer extends AbstractStyleSerializer<InlineFieldStyle> {
	/**
	 * Serializer factory.
	 */
	public static class Factory implements AbstractSerializer.SerializerFactory<InlineFieldStyle> {
		/** {@inheritDoc} */
		@Override
		public InlineFieldStyleSerializer createSerializer() {
			return new InlineFieldStyleSerializer();
		}
	}

	/**
	 * Constructor.
	 */
	public InlineFieldStyleSerializer() {
		super("InlineFieldStyle");
	}

	/** {@inheritDoc} */
	@Override
	protected void serializeElements(InlineFieldStyle value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);

		// Variants are written under the name Variants, while the child element styles after them
		// are passed no name. Element order in the output is therefore inherited elements, then
		// Variants, then child styles.
		serializeIterable("Variants", value.getVariants(), output, context);
		serializeChildrenIterable(value.getChildElementsStyles(), output, context);
	}

	/** {@inheritDoc} */
	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
