/*
 * Writes a Data item as a "Data" element whose expression Script is adopted rather than nested. In
 * each of the three phases (attributes, element text and child elements) the script's output is
 * merged into the Data element itself. The three boolean flags are written as attributes only when
 * they are true. DataDeserializer reads the element back using the same OVERRIDE_RULES.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;
import de.dorrevia.mtext.tonic.serialize.override.ClassOverrideRules;
import de.dorrevia.mtext.tonic.serialize.override.ElementText;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRule;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class DataSerializer extends AbstractSerializer<Data> {

    public static class Factory implements SerializerFactory<Data> {
        @Override
        public DataSerializer createSerializer() {
            return new DataSerializer();
        }
    }

    public DataSerializer() {
        super("Data");
    }

    /**
     * Override rule for adopted Script objects that maps their "script" entry to the element's
     * text content with content type TEXT instead of a child element.
     */
    static final OverrideRules OVERRIDE_RULES = OverrideRules.of(
            ClassOverrideRules.of(
                    Script.class,
                    new OverrideRule("script", new ElementText(ContentType.TEXT))
            ));

    @Override
    protected OverrideRules getOverrideRules() {
        return OVERRIDE_RULES;
    }

    @Override
    protected void serializeAttributes(Data value, Output output, SerializerContext context) throws
            SerializationException {
        super.serializeAttributes(value, output, context);
        // Each flag is written only when true, which keeps false flags out of the output; inside
        // each if the converter only ever receives true.
        if (value.isEditable()) {
            serializeAttribute("editable", new BooleanConverter(), value.isEditable(), output);
        }
        if (value.isSpellchecking()) {
            serializeAttribute("spellchecking", new BooleanConverter(), value.isSpellchecking(), output);
        }
        if (value.isResolve()) {
            serializeAttribute("resolve", new BooleanConverter(), value.isResolve(), output);
        }
        // The script's adopted attributes are written after the Data's own attributes, onto the
        // same element.
        serializeAdoptedAttributes(value.getExpressionScript(), output, context);
    }

    @Override
    protected void serializeElementText(Data value,
                                        Output output,
                                        SerializerContext context) throws SerializationException {
        super.serializeElementText(value, output, context);
        // Following OVERRIDE_RULES, the script text becomes the text content of the Data element.
        serializeAdoptedElementText(value.getExpressionScript(), output, context);
    }

    @Override
    protected void serializeElements(Data value,
                                     Output output,
                                     SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Any remaining adopted script elements are written as children of the Data element after
        // the inherited ones.
        serializeAdoptedElements(value.getExpressionScript(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
