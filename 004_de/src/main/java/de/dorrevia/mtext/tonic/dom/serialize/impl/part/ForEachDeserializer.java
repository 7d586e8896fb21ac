/*
 * Reads a ForEach element into a ForEach builder. The alias attribute is taken as a raw string,
 * and an adopted Script becomes the builder's script object. Unlike the part deserializers, it
 * ties the builder to no parent and accepts any parent object.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ForEachDeserializer extends AbstractBuilderDeserializer<ForEach, ForEach.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ForEach> {
        @Override
        public ForEachDeserializer createDeserializer()
        {
            return new ForEachDeserializer();
        }
    }

    public ForEachDeserializer()
    {
        super(ForEach.class.getSimpleName());
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context)
        throws SerializationException
    {
        super.deserializeAttributes(input, context);
        // No converter is applied, so the attribute text is passed on exactly as read from the
        // input.
        mBuilder.setAlias(input.getAttributeValue("alias"));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();
        // The Script is registered by class as an adopted object rather than as a named child
        // element, and it is handed to setScriptObject.
        registerAdoptedProcessor(new AbstractDeserializer.AdoptedProcessor<Script>(Script.class)
        {
            @Override
            public void processDeserializedAdopted(Script adopted)
                throws SerializationException
            {
                mBuilder.setScriptObject(adopted);
            }
        });
    }

    @Override
    protected ForEach.Builder createBuilder(Object parent)
    {
        // The parent is ignored here, which fits getParentObjectClass returning null and
        // checkParentObject accepting every parent.
        return ForEach.builder();
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return true;
    }
}
