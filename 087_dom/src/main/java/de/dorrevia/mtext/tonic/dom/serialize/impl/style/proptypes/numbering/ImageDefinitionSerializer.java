/*
 * Writes an ImageDefinition as an "Image" element in the dom namespace, with its URI in a "uri"
 * attribute. ImageDefinitionDeserializer reads that form back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ImageDefinitionSerializer extends AbstractSerializer<ImageDefinition> {
    
    public static class Factory implements SerializerFactory<ImageDefinition> {
        public ImageDefinitionSerializer createSerializer() {
            return new ImageDefinitionSerializer();
        }
    }

    public ImageDefinitionSerializer() {
		super("Image");
    }

	@Override
	protected void serializeAttributes(ImageDefinition value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeAttributes(value, output, context);
		// The URI is written as a plain string with no converter. The read side likewise takes the
		// attribute value unconverted.
		serializeAttribute("uri", value.getUri(), output);
	}

	protected String getNamespace() {
		// The same namespace string is returned by every serializer shown here for this numbering
		// package.
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
