/*
 * Writes a Param as a "Param" element with a "name" attribute. Its value-expression script is
 * adopted into the same element in all three phases: attributes, element text and child elements.
 * OVERRIDE_RULES changes how a Script is written inside a Param. ParamDeserializer returns the
 * same object, so reading expects the same form.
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

    public static class Factory implements
            AbstractSerializer.SerializerFactory<Param> {
        @Override
        public ParamSerializer createSerializer() {
            return new ParamSerializer();
        }
    }

    public ParamSerializer() {
        super("Param");
    }

    /**
     * For Script values the single rule binds "script" to ElementText with ContentType.TEXT, so
     * inside a Param that part of the script is carried as element text. The field is
     * package-private so ParamDeserializer can return the same instance.
     */
    static final OverrideRules OVERRIDE_RULES = OverrideRules.of(
            ClassOverrideRules.of(Script.class,
                    new OverrideRule("script", new ElementText(ContentType.TEXT)))
            );

    protected OverrideRules getOverrideRules() {
        return OVERRIDE_RULES;
    }

    @Override
    protected void serializeAttributes(Param value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);
        // ParamDeserializer reads this attribute into its "Name" property.
        serializeAttribute("name", value.getName(), output);
        // The script's attributes are written after "name" on the same Param element.
        serializeAdoptedAttributes(value.getValueExpressionScript(), output, context);
    }

    @Override
    protected void serializeElementText(Param value, Output output,
            SerializerContext context) throws SerializationException {
        super.serializeElementText(value, output, context);
        // Under the override rule, this is where the script text lands, as the Param's own element
        // text.
        serializeAdoptedElementText(value.getValueExpressionScript(), output, context);
    }

    @Override
    protected void serializeElements(Param value, Output output,
            SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Any remaining script elements go directly under Param, after the base class's elements.
        serializeAdoptedElements(value.getValueExpressionScript(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
