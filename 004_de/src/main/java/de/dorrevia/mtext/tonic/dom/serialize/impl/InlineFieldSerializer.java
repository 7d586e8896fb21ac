/*
 * Writes an InlineField as an "InlineField" element in the dom namespace. The serializer calls
 * three hooks. serializeAttributes writes the base attributes, an optional spellchecking flag and
 * the data node script's adopted attributes. serializeElementText adds the script's adopted text.
 * serializeElements writes the style, the label children and the script's adopted elements.
 * OVERRIDE_RULES controls how the adopted Script is written, and InlineFieldDeserializer reads the
 * same field, so the two directions share one mapping.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.override.Attribute;
import de.dorrevia.mtext.tonic.serialize.override.ClassOverrideRules;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRule;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class InlineFieldSerializer extends AbstractInlineFieldSerializer<InlineField> {

    public static class Factory implements AbstractSerializer.SerializerFactory<InlineField> {
        public InlineFieldSerializer createSerializer() {
            return new InlineFieldSerializer();
        }
    }

    public InlineFieldSerializer() {
        super("InlineField");
    }

    /**
     * Package-private so InlineFieldDeserializer can return this same instance. The one rule
     * applies to Script and ties the name "script" to an attribute named "dataNode".
     */
    static final OverrideRules OVERRIDE_RULES = OverrideRules.of(ClassOverrideRules.of(
            Script.class, new OverrideRule("script", new Attribute("dataNode"))));

    @Override
    protected OverrideRules getOverrideRules() {
        return OVERRIDE_RULES;
    }

    @Override
    protected void serializeAttributes(InlineField value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        // The test compares references with the Boolean.FALSE constant: Boolean.TRUE is written,
        // and a null value also reaches serializeAttribute.
        if (value.isSpellchecking() != Boolean.FALSE) {  // Attribute is omitted when spellchecking is false
            serializeAttribute("spellchecking", new BooleanConverter(), value.isSpellchecking(), output);
        }
        // The data node script is spread over three hooks (attributes here, text and elements
        // below), so all three calls must change together.
        serializeAdoptedAttributes(value.getDataNodeScript(), output, context);
    }

    @Override
    protected void serializeElementText(InlineField value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElementText(value, output, context);
        serializeAdoptedElementText(value.getDataNodeScript(), output, context);
    }

    @Override
    protected void serializeElements(InlineField value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        serializeElement("Style", value.getStyle(), output, context);
        // Labels come before the adopted script elements, after the style.
        serializeChildrenIterable(value.getChildren(), output, context);
        serializeAdoptedElements(value.getDataNodeScript(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
