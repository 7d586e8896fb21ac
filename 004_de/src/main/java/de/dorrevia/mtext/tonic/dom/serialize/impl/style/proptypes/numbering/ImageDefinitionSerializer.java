/*
 * Writes an ImageDefinition as an "Image" element in the tonic dom namespace. On top of the base
 * class output it adds one "uri" attribute. "Image" is also the child name that LevelDeserializer
 * routes to its Definition property.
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

    protected void serializeAttributes(ImageDefinition value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // The URI string goes out as a plain attribute with no converter, unlike the integer
        // attributes written elsewhere in this package.
        serializeAttribute("uri", value.getUri(), output);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
