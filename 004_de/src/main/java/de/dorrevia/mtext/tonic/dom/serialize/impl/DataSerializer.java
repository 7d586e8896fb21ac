/*
 * Writes a Data object as a "Data" element in the urn:dorrevia:mtext:tonic:dom namespace. Its
 * expression Script is not written as a child element. Instead, its attributes, element text and
 * elements are adopted into the Data element at each of the three stages, each time after the
 * inherited output for that stage. OVERRIDE_RULES is shared with DataDeserializer so writing and
 * reading use the same mapping.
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

public class DataSerializer extends AbstractSerializer<Data>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<Data>
    {
        @Override
        public DataSerializer createSerializer()
        {
            return new DataSerializer();
        }
    }

    public DataSerializer()
    {
        super("Data");
    }

    /**
     * Pairs the Script class with a rule named "script" whose target is ElementText of
     * ContentType.TEXT; it is package-private so DataDeserializer can return this same instance.
     */
    static final OverrideRules OVERRIDE_RULES = OverrideRules.of(ClassOverrideRules.of(Script.class, new OverrideRule("script", new ElementText(ContentType.TEXT))));

    @Override
    protected OverrideRules getOverrideRules()
    {
        return OVERRIDE_RULES;
    }

    @Override
    protected void serializeAttributes(Data value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        // Each flag is written only when true, so a false flag leaves no attribute at all; for
        // example editable false and spellchecking true gives only a spellchecking attribute.
        if (value.isEditable())
        {
            serializeAttribute("editable", new BooleanConverter(), value.isEditable(), output);
        }
        if (value.isSpellchecking())
        {
            serializeAttribute("spellchecking", new BooleanConverter(), value.isSpellchecking(), output);
        }
        if (value.isResolve())
        {
            serializeAttribute("resolve", new BooleanConverter(), value.isResolve(), output);
        }

        // The Script's attributes are written after the three flags, onto the same Data element.
        serializeAdoptedAttributes(value.getExpressionScript(), output, context);
    }

    @Override
    protected void serializeElementText(Data value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElementText(value, output, context);

        serializeAdoptedElementText(value.getExpressionScript(), output, context);
    }

    @Override
    protected void serializeElements(Data value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        serializeAdoptedElements(value.getExpressionScript(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
