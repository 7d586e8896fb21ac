/*
 * Writes a FrozenValue as a "FrozenValue" element in the tonic DOM namespace, adding to what
 * AbstractSerializer already writes. The attribute step adds an optional collision flag and then
 * the key. The text step passes the value through the serializer context with a
 * FrozenValueConverter and writes the result as element text. The nested Factory returns a new
 * serializer on each call.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.expression.frozen;

import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValue;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for a frozen expression value.
 */
public class FrozenValueSerializer extends AbstractSerializer<FrozenValue>
{
    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    @Override
    protected void serializeAttributes (final FrozenValue expressionValue, final Output output,
              final SerializerContext context) throws SerializationException
    {
        super.serializeAttributes (expressionValue, output, context);

        // The collision attribute appears only when the flag is true, so a false flag leaves no
        // attribute and readers must treat its absence as false.
        if (expressionValue.isCollision ())
        {
            serializeAttribute ("collision", new BooleanConverter (),
                expressionValue.isCollision (), output);
        }

        // The key is written on every call, after the collision attribute when that is present.
        serializeAttribute ("key", expressionValue.getKey (), output);
    }

    @Override
    protected void serializeElementText (final FrozenValue expressionValue, final Output output,
        final SerializerContext context) throws SerializationException
    {
        // The superclass text is written first, so the converted value follows anything it emits.
        super.serializeElementText (expressionValue, output, context);
        // The text comes from the context rather than from the converter directly, and a new
        // FrozenValueConverter is built on each call.
        serializeText (context.getSerializedText (expressionValue, new FrozenValueConverter (),
            expressionValue.getValue ()), output);
    }

    /**
     * Constructor.
     */
    public FrozenValueSerializer ()
    {
        super ("FrozenValue");
    }

    /**
     * Build the serializer
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<FrozenValue>
    {
        @Override
        public FrozenValueSerializer createSerializer()
        {
            // Each call returns a fresh instance, so callers never share a serializer object.
            return new FrozenValueSerializer ();
        }
    }
}
