/*
 * Writes a Script as an element in the tonic DOM namespace. The hash and any non-default type go
 * out as attributes, and the script body goes out as CDATA element text. The body's location
 * follows the override context, so each of the three hooks writes it in its default place only
 * when "script" is not overridden, and otherwise passes it to the matching IfOverridden helper.
 * ScriptDeserializer reads the same attribute names and the same override key back.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.data.ScriptTypeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;

public class ScriptSerializer extends AbstractSerializer<Script> {

	public static class Factory implements AbstractSerializer.SerializerFactory<Script> {

		@Override
		public ScriptSerializer createSerializer() {
			return new ScriptSerializer();
		}

	}

	public ScriptSerializer() {
		super("Script");
	}

	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}

	@Override
	protected void serializeAttributes(Script value, Output output, SerializerContext context) throws SerializationException {
		super.serializeAttributes(value, output, context);
		serializeAttribute("hash", value.getHash(), output);
		// A Script with the DEFAULT type is written without any type attribute.
		if (value.getType() != ScriptType.DEFAULT) {
			serializeAttribute("type", new ScriptTypeConverter(), value.getType(), output);
		}

		serializeAttributeIfOverridden(context, Script.class, "script", value.getScript(), output);
	}

	@Override
	protected void serializeElementText(Script value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElementText(value, output, context);
		if (!context.getOverrideContext().isOverriden(Script.class, "script")) {
			// CDATA keeps characters such as < and & unescaped in the script body. Before it is
			// written, the text passes through context.getSerializedText.
			serializeText(context.getSerializedText(value, value.getScript()), output, ContentType.CDATA);
		}

		serializeElementTextIfOverridden(context, Script.class, "script", value.getScript(), output);
	}

	@Override
	protected void serializeElements(Script value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);

		// In the default layout Script has no child elements; only the overridden child-element
		// form adds one here.
		serializeElementIfOverridden(context, Script.class, "script", value.getScript(), output);
	}

}
