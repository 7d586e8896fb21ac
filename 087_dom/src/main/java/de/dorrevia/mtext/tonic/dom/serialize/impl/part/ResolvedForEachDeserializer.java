/*
 * Rebuilds a ResolvedForEach from input. Alias and index come from attributes, and the reference
 * script is taken over as an adopted object rather than read from a named child element. This
 * pairs with ResolvedForEachSerializer, which writes the script's attributes, text and elements
 * directly into the ResolvedForEach element.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.part.ResolvedForEach;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for the class {@link ResolvedForEach}.
 */
public class ResolvedForEachDeserializer extends AbstractBuilderDeserializer<ResolvedForEach, ResolvedForEach.Builder>
{
    @Override
    protected ResolvedForEach.Builder createBuilder(Object parentObject)
    {
        // The builder does not use the parent, which fits the parent checks below that accept
        // anything.
        return ResolvedForEach.builder();
    }

    protected Class<?> getParentObjectClass()
    {
        // No parent class is declared, and checkParentObject returns true for every parent, null
        // included.
        return null;
    }

    protected boolean checkParentObject(Object parentObject)
    {
        return true;
    }
    
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ResolvedForEach>
    {
        @Override
        public ResolvedForEachDeserializer createDeserializer()
        {
            return new ResolvedForEachDeserializer();
        }
    }

    public ResolvedForEachDeserializer()
    {
        super("ResolvedForEach");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        mBuilder.setAlias(input.getAttributeValue("alias"));
        // IntegerConverter turns the index attribute text into an integer; how an absent or
        // malformed value is reported is left to that converter.
        mBuilder.setIndex(new IntegerConverter().deconvert(input.getAttributeValue("index")));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // The adopted processor collects a Script from content merged into this element and passes
        // it to setRef. This mirrors the serializeAdopted calls in ResolvedForEachSerializer.
        registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class)
        {
            @Override
            public void processDeserializedAdopted(Script script) throws SerializationException
            {
                mBuilder.setRef(script);
            }
        });
   }
}
