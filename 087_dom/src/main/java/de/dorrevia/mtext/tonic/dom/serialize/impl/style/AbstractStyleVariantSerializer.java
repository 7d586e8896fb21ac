/*
 * Base for serializers of AbstractStyleVariant subtypes. A StyleVariantPropertiesSerializer,
 * installed as the delegate at construction, handles the variant's properties. The media query is
 * written as a "MediaQuery" child after the inherited elements, which is the tag
 * AbstractStyleVariantDeserializer registers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.StyleVariantPropertiesSerializer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * abstract serializer for AbstractStyleVariant objects. Part of Tonic - mtext content editor.
 *
 * @see AbstractStyleVariant
 */
public abstract class AbstractStyleVariantSerializer<T extends AbstractStyleVariant> extends AbstractSerializer<T>
{
    protected AbstractStyleVariantSerializer (String serializedClassName)
    {
        super(serializedClassName);

        mDelegate  = new StyleVariantPropertiesSerializer<>();
    }

    @Override
    protected void serializeElements (T value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // The media query follows the inherited elements, and its tag must stay "MediaQuery" for
        // the deserializer's processor to find it.
        serializeElement("MediaQuery", value.getMediaQuery(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
