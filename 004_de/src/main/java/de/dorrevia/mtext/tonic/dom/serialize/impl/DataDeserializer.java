/*
 * Reads a serialized Data element back into a Data object built for a SpanItemParent. Three
 * boolean flags come from attributes. The expression Script is read as an adopted object, whose
 * content sits inside the Data element itself rather than in a child element of its own. The
 * override rules are taken from DataSerializer, so both directions apply the same mapping for
 * Script.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class DataDeserializer extends AbstractBuilderDeserializer<Data,Data.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Data>
    {
        @Override
        public DataDeserializer createDeserializer()
        {
            return new DataDeserializer();
        }
    }

    public DataDeserializer()
    {
        super("Data");
    }

    @Override
    protected OverrideRules getOverrideRules()
    {
        return DataSerializer.OVERRIDE_RULES;
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        // DataSerializer writes editable, spellchecking and resolve only when they are true, so in
        // its output a missing attribute stands for false, and each flag here becomes whatever
        // deconvert returns for an absent value.
        mBuilder.setEditable(new BooleanConverter().deconvert(input.getAttributeValue("editable")));
        mBuilder.setSpellchecking(new BooleanConverter().deconvert(input.getAttributeValue("spellchecking")));
        mBuilder.setResolve(new BooleanConverter().deconvert(input.getAttributeValue("resolve")));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();
        // The adopted Script is handed to setExpressionScript; this pairs with the three
        // serializeAdopted calls in DataSerializer that write the Script into the Data element.
        registerAdoptedProcessor(new AbstractDeserializer.AdoptedProcessor<Script> (Script.class)
        {
            @Override
            public void processDeserializedAdopted(Script adopted) throws SerializationException
            {
                mBuilder.setExpressionScript(adopted);
            }
        });
    }

    @Override
    protected Data.Builder createBuilder(Object parent)
    {
        // The cast fails with ClassCastException for any parent that checkParentObject would
        // reject.
        return Data.builder((SpanItemParent)parent);
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return SpanItemParent.class;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof SpanItemParent;
    }
}
