/*
 * Writes an InlineRadioButton as element "InlineRadioButton". Each of the three output phases
 * (attributes, element text and child elements) first runs the inherited step. It then passes the
 * button's data node script to the matching adopted step, so the script is emitted inside the
 * button's own element under OVERRIDE_RULES. Elements come out in the order inherited, Style,
 * children, then the adopted script.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.override.Attribute;
import de.dorrevia.mtext.tonic.serialize.override.ClassOverrideRules;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRule;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class InlineRadioButtonSerializer extends AbstractInlineFieldSerializer<InlineRadioButton> {

	public static class Factory implements AbstractSerializer.SerializerFactory<InlineRadioButton> {
		@Override
		public InlineRadioButtonSerializer createSerializer() {
			return new InlineRadioButtonSerializer();
		}
	}

	public InlineRadioButtonSerializer() {
		super("InlineRadioButton");
	}

	/**
	 * Maps the Script class to an override rule named "script" with attribute "dataNode". It is
	 * static and package-private so that InlineRadioButtonDeserializer returns this same instance.
	 */
	final static OverrideRules OVERRIDE_RULES = OverrideRules.of(ClassOverrideRules.of(Script.class, new OverrideRule("script",
            new Attribute("dataNode"))));

	@Override
	protected OverrideRules getOverrideRules() {
		return OVERRIDE_RULES;
	}

	@Override
	protected void serializeAttributes(InlineRadioButton value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeAttributes(value, output, context);
		// valueIndex uses IntegerConverter and groupId is written as it is; the deserializer reads
		// them back in the same two ways.
		serializeAttribute("valueIndex", new IntegerConverter(), value.getValueIndex(), output);
		serializeAttribute("groupId", value.getGroupId(), output);
        serializeAdoptedAttributes(value.getDataNodeScript(), output, context);
	}

    @Override
    protected void serializeElementText(InlineRadioButton value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElementText(value, output, context);
        serializeAdoptedElementText(value.getDataNodeScript(), output, context);
    }

    @Override
	protected void serializeElements(InlineRadioButton value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeElements(value, output, context);

		serializeElement("Style", value.getStyle(), output, context);
		serializeChildrenIterable(value.getChildren(), output, context);
        // The adopted script's elements come last, after every child, in the same output.
        serializeAdoptedElements(value.getDataNodeScript(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}

}
