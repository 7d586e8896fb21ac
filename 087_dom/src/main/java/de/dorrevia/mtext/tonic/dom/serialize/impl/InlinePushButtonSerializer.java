/*
 * Writes an InlinePushButton as an InlinePushButton element in the tonic dom namespace, on top of
 * the shared inline-field serializer. In the attribute stage it adds a localizable title. After
 * the inherited elements it writes a Style element followed by the children.
 * InlinePushButtonDeserializer reads these back with its title converter and its Style and Label
 * processors.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class InlinePushButtonSerializer extends AbstractInlineFieldSerializer<InlinePushButton> {
	public static class Factory implements SerializerFactory<InlinePushButton> {
		@Override
		public InlinePushButtonSerializer createSerializer() {
			return new InlinePushButtonSerializer();
		}
	}

	public InlinePushButtonSerializer() {
		super("InlinePushButton");
	}

	@Override
	protected void serializeAttributes(InlinePushButton value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeAttributes(value, output, context);

		// The title goes through serializeMultiAttribute with the attribute name. The deserializer
		// mirrors this by passing the name title and the whole Input to LocalizableConverter.
		serializeMultiAttribute("title", new LocalizableConverter(),
			value.getTitle(), output);
	}

	@Override
	protected void serializeElements(InlinePushButton value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeElements(value, output, context);

		serializeElement("Style", value.getStyle(), output, context);
		// The children follow Style, and the deserializer accepts them through its Label
		// processor.
		serializeChildrenIterable(value.getChildren(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
