/*
 * Writes an InlineField as an InlineField element in the tonic dom namespace, extending the shared
 * inline-field serializer. Each of the three stages (attributes, element text and elements) first
 * calls the superclass. It then passes getDataNodeScript to the matching adopted call, so the
 * Script is never written through a named serializeElement call. OVERRIDE_RULES is
 * package-visible, and InlineFieldDeserializer returns the same instance.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.override.Attribute;
import de.dorrevia.mtext.tonic.serialize.override.ClassOverrideRules;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRule;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class InlineFieldSerializer extends AbstractInlineFieldSerializer<InlineField> {
	public static class Factory implements SerializerFactory<InlineField> {
		@Override
		public InlineFieldSerializer createSerializer() {
			return new InlineFieldSerializer();
		}
	}

	public InlineFieldSerializer() {
		super("InlineField");
	}

	/**
	 * One class-level rule set, for Script, that pairs the name script with an attribute named
	 * dataNode; the deserializer reads it back through the same object.
	 */
	static final OverrideRules OVERRIDE_RULES = OverrideRules.of(
		ClassOverrideRules.of(Script.class,
			new OverrideRule("script", new Attribute("dataNode"))
		)
	);

	protected OverrideRules getOverrideRules() {
		return OVERRIDE_RULES;
	}

	@Override
	protected void serializeAttributes(InlineField value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeAttributes(value, output, context);

		// The spellchecking attribute is skipped only when the value is Boolean.FALSE.
		if (value.isSpellchecking() != Boolean.FALSE) {
			serializeAttribute("spellchecking", new BooleanConverter(),
				value.isSpellchecking(), output);
		}

		// The Script's attributes follow the field's own, in the same attribute stage.
		serializeAdoptedAttributes(value.getDataNodeScript(), output, context);
	}

	@Override
	protected void serializeElementText(InlineField value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeElementText(value, output, context);

		serializeAdoptedElementText(value.getDataNodeScript(), output, context);
	}

	@Override
	protected void serializeElements(InlineField value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeElements(value, output, context);

		// Output order is Style, then children, then the Script's elements.
		serializeElement("Style", value.getStyle(), output, context);
		serializeChildrenIterable(value.getChildren(), output, context);
		// The Script comes last, after Style and the children, matching the adopted calls in the
		// attribute and text stages.
		serializeAdoptedElements(value.getDataNodeScript(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
