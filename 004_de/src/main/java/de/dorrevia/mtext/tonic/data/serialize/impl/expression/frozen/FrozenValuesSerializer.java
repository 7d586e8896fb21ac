/*
 * Writes a FrozenValues as a "FrozenValues" element in the tonic DOM namespace. Its values become
 * child elements, written through serializeChildrenIterable after any elements the superclass
 * writes. FrozenValuesDeserializer reads these "FrozenValue" children back into a builder.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.expression.frozen;

import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValues;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for FrozenValues.
 */
public class FrozenValuesSerializer extends AbstractSerializer<FrozenValues>
{
    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    @Override
    protected void serializeElements (final FrozenValues expressionValues,
        final Output output, final SerializerContext context) throws SerializationException
    {
        super.serializeElements (expressionValues, output, context);
        // Children are written in the iteration order of getValues, and the deserializer adds them
        // to its builder in that same order.
        serializeChildrenIterable (expressionValues.getValues (), output, context);
    }

    /**
     * Constructor.
     */
    public FrozenValuesSerializer()
    {
        super ("FrozenValues");
    }

    /**
     * Build the serializer
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<FrozenValues>
    {
        @Override
        public FrozenValuesSerializer createSerializer()
        {
            return new FrozenValuesSerializer ();
        }
    }
}
