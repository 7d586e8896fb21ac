/*
 * Writes an ImageDetails as an element named ImageDetails that holds a Dimensions child element
 * and a PageNumber child element. ImageDetailsDeserializer reads these back by the same names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.additional;

import de.dorrevia.mtext.tonic.dom.additional.ImageDetails;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ImageDetailsSerializer extends AbstractSerializer<ImageDetails> {

    public static class Factory implements AbstractSerializer.SerializerFactory<ImageDetails> {

        public ImageDetailsSerializer createSerializer() {
            return new ImageDetailsSerializer();
        }
    }

    public ImageDetailsSerializer() {
        super("ImageDetails");
    }

    @Override
    protected void serializeElements(ImageDetails value, Output output, SerializerContext context) throws SerializationException {
        // Super runs first, so any elements the base class emits come before Dimensions, which in
        // turn precedes PageNumber.
        super.serializeElements(value, output, context);
        serializeElement("Dimensions", value.getDimensions(), output, context);
        serializeElement("PageNumber", value.getPageNumber(), output, context);
    }

    /**
     * Same namespace string as the other serializers in this package.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
