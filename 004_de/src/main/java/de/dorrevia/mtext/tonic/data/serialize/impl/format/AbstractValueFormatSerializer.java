/*
 * Base serializer for value formats. It places every format in the tonic DOM namespace and writes
 * the format's script object as a "Script" child element after the superclass elements. Subclasses
 * add their own attributes and pass the name of the class they handle up through the constructor.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Abstract serializer for an value format.
 */
public abstract class AbstractValueFormatSerializer<T extends AbstractValueFormat> extends
    AbstractSerializer<T>
{
    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    @Override
    protected void serializeElements (final T valueFormat, final Output output,
        final SerializerContext context) throws SerializationException
    {
        super.serializeElements (valueFormat, output, context);
        // The script object goes through the context-aware element call, so it is written as a
        // nested element and not as an attribute.
        serializeElement ("Script", valueFormat.getScriptObject (), output, context);
    }

    /**
     * Constructor
     *
     * @param serializerClassName
     *            the name of the class the serializer is for.
     */
    protected AbstractValueFormatSerializer (final String serializerClassName)
    {
        super (serializerClassName);
    }
}
