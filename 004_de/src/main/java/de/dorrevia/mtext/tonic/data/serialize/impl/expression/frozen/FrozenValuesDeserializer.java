/*
 * Rebuilds a FrozenValues from a "FrozenValues" element through a builder. The parent object must
 * be a DataNodeHandleResolver: checkParentObject tests for it, getParentObjectClass reports it,
 * and createBuilder casts to it before calling FrozenValues.builder. Each "FrozenValue" child
 * element is deserialized as a FrozenValue and handed to the builder's addValue, one call per
 * child, in the order the children are processed.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.expression.frozen;

import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandleResolver;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValue;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValues;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * This is the deserializer for the class FrozenValues.
 */
public class FrozenValuesDeserializer extends
    AbstractBuilderDeserializer<FrozenValues, FrozenValues.Builder>
{
    @Override
    protected FrozenValues.Builder createBuilder (final Object parentObject)
    {
        // The cast depends on the parent having passed checkParentObject, because any other type
        // throws ClassCastException here.
        return FrozenValues.builder ((DataNodeHandleResolver)parentObject);
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return DataNodeHandleResolver.class;
    }

    @Override
    protected boolean checkParentObject (Object parentObject)
    {
        // This check must stay in step with getParentObjectClass and with the cast in
        // createBuilder.
        return parentObject instanceof DataNodeHandleResolver;
    }

    @Override
    protected void initChildElementProcessors()
    {
        // The superclass processors are registered first, and the FrozenValue processor is added
        // after them.
        super.initChildElementProcessors();

        registerChildElementProcessor (new AbstractDeserializer.ChildElementProcessor<FrozenValue>("FrozenValue",
            FrozenValue.class)
        {
            @Override
            public void processDeserializedChild (final FrozenValue child) throws SerializationException
            {
                // mBuilder is the inherited builder that createBuilder supplies, and each child is
                // appended to it as it arrives.
                mBuilder.addValue (child);
            }
        });
    }

    /**
     * Default constructor.
     */
    public FrozenValuesDeserializer()
    {
        super ("FrozenValues");
    }

    /**
     * Build the deserializer
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<FrozenValues>
    {
        @Override
        public FrozenValuesDeserializer createDeserializer()
        {
            return new FrozenValuesDeserializer ();
        }
    }
}
