/*
 * Writes a Script as a "Script" element in the tonic DOM namespace. The hash and any non-default
 * type go out as attributes. The script body goes out as CDATA element text unless the override
 * context claims the "script" property. Each hook calls its superclass version first and then adds
 * the Script-specific output.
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

/**
 * Serializer for Script
 */
public class ScriptSerializer extends AbstractSerializer<Script> {
	/**
	 * ScriptSerializer factory
	 */
	public static class Factory implements SerializerFactory<Script> {
		@Override
		public ScriptSerializer createSerializer() {
			return new ScriptSerializer();
		}
	}

		/**
	 * Creates the instance
	 */
	public ScriptSerializer() {
		super("Script");
	}

	@Override
	protected void serializeAttributes(Script value, Output output, SerializerContext context) throws SerializationException {
		super.serializeAttributes(value, output, context);
		serializeAttribute("hash", value.getHash(), output);
		// Default types are left out, so a missing type attribute stands for ScriptType.DEFAULT.
		if (value.getType() != ScriptType.DEFAULT) {
			serializeAttribute("type", new ScriptTypeConverter(), value.getType(), output);
		}
		
		serializeAttributeIfOverridden(context, Script.class, "script", value.getScript(), output);
	}
	
	@Override
	protected void serializeElementText(Script value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElementText(value, output, context);
		
		// The body is written here only when "script" is not overridden, and the context may
		// rewrite the text through getSerializedText before it is wrapped as CDATA.
		if (!context.getOverrideContext().isOverriden(Script.class, "script")) {
			String text = value.getScript();
			text = context.getSerializedText(value, text);
			serializeText(text, output, ContentType.CDATA);
		}

		// The script value goes to an IfOverridden writer in each of the three hooks (attribute,
		// element text and element), in step with the override check above.
		serializeElementTextIfOverridden(context, Script.class, "script", value.getScript(), output);
	}

	@Override
	protected void serializeElements(Script value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		
		serializeElementIfOverridden(context, Script.class, "script", value.getScript(), output);
	}
	
	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
