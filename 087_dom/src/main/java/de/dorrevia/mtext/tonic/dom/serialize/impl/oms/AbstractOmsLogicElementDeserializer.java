/*
 * Base class for builder-driven deserializers of OMS logic elements. On top of the inherited child
 * processors it registers one for a "ForEach" child, whose value goes to the builder. Subclasses
 * add their own processors after calling super.initChildElementProcessors, so the ForEach handling
 * stays in place for each of them.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.AbstractOmsLogicElement;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class AbstractOmsLogicElementDeserializer<T extends AbstractOmsLogicElement, B extends AbstractOmsLogicElement.Builder<T>>
        extends AbstractBuilderDeserializer<T, B>
{
    protected AbstractOmsLogicElementDeserializer(String serializedClassName)
    {
        super(serializedClassName);
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ForEach>("ForEach", ForEach.class)
        {
            @Override
            public void processDeserializedChild(ForEach child) throws SerializationException
            {
                mBuilder.setForEach(child);
            }
        });
    }
}
