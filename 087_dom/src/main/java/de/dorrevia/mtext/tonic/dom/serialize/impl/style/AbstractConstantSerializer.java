/*
 * Base for serializers of AbstractConstant subtypes and the write side of
 * AbstractConstantDeserializer. The constant's name becomes the "name" attribute and its raw value
 * becomes the element text, each written after the inherited output. Subclasses supply the element
 * name, and the namespace is fixed to the dom URI.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * abstract serializer for AbstractConstant objects. Part of Tonic - mtext content editor.
 *
 * @see AbstractConstant
 */
public abstract class AbstractConstantSerializer<T extends AbstractConstant> extends AbstractSerializer<T>
{
    protected AbstractConstantSerializer (String serializedClassName)
    {
        super(serializedClassName);
    }

    @Override
    protected void serializeAttributes (T value, Output output, SerializerContext context)
            throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        serializeAttribute("name", value.getName(), output);
    }

    @Override
    protected void serializeElementText (T value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElementText(value, output, context);

        // The raw value is passed together with the constant to context.getSerializedText, so the
        // context, not this class, produces the text that is actually written.
        serializeText(context.getSerializedText(value, value.getRawValue()), output);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
