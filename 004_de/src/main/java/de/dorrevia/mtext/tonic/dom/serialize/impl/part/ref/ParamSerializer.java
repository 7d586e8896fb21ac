/*
 * Writes a Param as a Param element in the tonic dom namespace. The name goes out as an attribute,
 * and the value-expression Script is written as adopted content across the attribute, text and
 * element phases. Its override rules change how a Script's script property is written.
 * ParamDeserializer uses the same rules, so output and input stay in step.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;
import de.dorrevia.mtext.tonic.serialize.override.ClassOverrideRules;
import de.dorrevia.mtext.tonic.serialize.override.ElementText;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRule;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class ParamSerializer extends AbstractSerializer<Param> {
	public static class Factory implements SerializerFactory<Param> {
		@Override
		public ParamSerializer createSerializer() {
			return new ParamSerializer();
		}
	}
	
	public ParamSerializer() {
		super("Param");
	}
	
	/**
	 * For Script values, the script property is written as text-typed element content, so a
	 * Param's expression appears as the body text of the Param element.
	 */
	final static OverrideRules OVERRIDE_RULES = OverrideRules.of(ClassOverrideRules.of(Script.class, 
			new OverrideRule("script", new ElementText(ContentType.TEXT))));
	
	@Override
	protected OverrideRules getOverrideRules() {
		return OVERRIDE_RULES;
	}

	@Override
	protected void serializeAttributes(Param value, Output output, SerializerContext context) throws SerializationException {
		super.serializeAttributes(value, output, context);
		
		serializeAttribute("name", value.getName(), output);

		serializeAdoptedAttributes(value.getValueExpressionScript(), output, context);
	}

	@Override
	protected void serializeElementText(Param value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElementText(value, output, context);
		
		// The element text comes from the adopted script, which under OVERRIDE_RULES is its script
		// property.
		serializeAdoptedElementText(value.getValueExpressionScript(), output, context);
	}

	@Override
	protected void serializeElements(Param value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		
		serializeAdoptedElements(value.getValueExpressionScript(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
