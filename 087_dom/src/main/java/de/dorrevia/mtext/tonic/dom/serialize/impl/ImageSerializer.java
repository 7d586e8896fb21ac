/*
 * Writes an Image as an "Image" element in the dom namespace. It writes the base image elements
 * first, then the hyperlink script, the annotations and the style under "Hyperlink", "Annotations"
 * and "Style". Those are the names ImageDeserializer registers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer implementation for Image.
 */
public class ImageSerializer extends AbstractImageSerializer<Image>
{
	public ImageSerializer()
	{
		super("Image");
	}

	protected void serializeElements(Image image, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeElements(image, output, context);
		// Unlike the container serializers, this one writes no children; an image adds only these
		// three elements.
		serializeElement("Hyperlink", image.getHyperlinkScript(), output, context);
		serializeElement("Annotations", image.getAnnotations(), output, context);
		serializeElement("Style", image.getStyle(), output, context);
	}

	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}

	/**
	 * Factory that is used to create serializers for images.
	 * 
	 * @see Image
	 */
	public static class Factory implements SerializerFactory<Image>
	{
		@Override
		public ImageSerializer createSerializer()
		{
			return new ImageSerializer();
		}
	}
}
