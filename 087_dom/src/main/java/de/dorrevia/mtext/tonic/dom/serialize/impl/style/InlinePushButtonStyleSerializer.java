/*
 * Writes an InlinePushButtonStyle out as an element: the base style elements first, then a
 * Variants wrapper holding the variants, then the child element styles, all in the dom namespace.
 * The element name and the Variants wrapper are the ones the deserializer reads back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class InlinePushButtonStyleSerializer extends AbstractStyleSerializer<InlinePushButtonStyle> {
	@Override
	protected void serializeElements(InlinePushButtonStyle value, Output output, SerializerContext context) throws SerializationException {
		// Base elements go first, so the push button parts always follow them.
		super.serializeElements(value, output, context);

		serializeIterable("Variants", value.getVariants(), output, context);
		// Child element styles are written directly, with no wrapper element around them.
		serializeChildrenIterable(value.getChildElementsStyles(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}

	public static class Factory implements AbstractSerializer.SerializerFactory<InlinePushButtonStyle> {
		@Override
		public InlinePushButtonStyleSerializer createSerializer() {
			return new InlinePushButtonStyleSerializer();
		}
	}

	public InlinePushButtonStyleSerializer() {
		super("InlinePushButtonStyle");
	}
}
