/*
 * Writes the image-specific parts of an AbstractImage on top of the content-element output of its
 * superclass. It adds the uri and type attributes and four child elements under the names
 * AbstractImageDeserializer expects.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Base class for serializers of AbstractImage objects.
 *
 * @param <T> Type of AbstractImage object to serialize
 */
public abstract class AbstractImageSerializer<T extends AbstractImage>
    extends ContentElementSerializer<T>
{
    protected AbstractImageSerializer(String serializedClassName)
    {
        super(serializedClassName);
    }


    @Override
    protected void serializeAttributes(T value, Output output, SerializerContext context)
            throws SerializationException
    {
        // Superclass attributes come first, so image attributes are appended after them.
        super.serializeAttributes(value, output, context);

        serializeAttribute("uri", value.getUri(), output);
        serializeAttribute("type", value.getType(), output);
    }

    @Override
    protected void serializeElements(T value, Output output, SerializerContext context)
            throws SerializationException
    {
        super.serializeElements(value, output, context);
        // The element order here fixes the order of these children in the written XML.
        serializeElement("DataUri", value.getDataUri(), output, context);
        // The element name "Alt" carries the alt script and must match the deserializer's "Alt"
        // processor.
        serializeElement("Alt", value.getAltScript(), output, context);
        serializeElement("InlineImageData", value.getInlineImageData(), output, context);
        serializeElement("InlineImageParams", value.getInlineImageParams(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
