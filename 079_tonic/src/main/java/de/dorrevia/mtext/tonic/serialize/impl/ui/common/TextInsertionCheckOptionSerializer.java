/*
 * Writes a TextInsertionCheckOption as an element with the codepage in an attribute and the check
 * type as text content. These are the two parts TextInsertionCheckOptionDeserializer reads back,
 * so the names and the text format must stay aligned with it.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.TextInsertionCheckOption;

public class TextInsertionCheckOptionSerializer extends AbstractSerializer<TextInsertionCheckOption> {
	public static class Factory implements SerializerFactory<TextInsertionCheckOption> {

		@Override
		public TextInsertionCheckOptionSerializer createSerializer() {
			return new TextInsertionCheckOptionSerializer();
		}
	
	}
	
	public TextInsertionCheckOptionSerializer() {
		super("TextInsertionCheckOption");
	}
	
	@Override
	protected void serializeAttributes(TextInsertionCheckOption value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeAttributes(value, output, context);
		// Attributes are written before the element text. The name "codepage" must equal the one
		// the deserializer passes to getAttributeValue.
		serializeAttribute("codepage", value.getCodepage(), output);
	}

	@Override
	protected void serializeElementText(TextInsertionCheckOption value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeElementText(value, output, context);
		// The type is turned into text through the context with TextInsertionCheckConverter, which
		// gives the lower-case constant name; a null type yields null from the converter.
		serializeText(context.getSerializedText(value, new TextInsertionCheckConverter(), value.getType()), output);
	}
	
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:ui";
	}
	
}
