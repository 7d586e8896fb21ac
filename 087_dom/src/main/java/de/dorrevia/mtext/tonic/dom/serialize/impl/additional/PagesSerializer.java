/*
 * Writes a Pages object as a Pages element whose children are its images, which PagesDeserializer
 * reads back as ImageDetails children.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.additional;

import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class PagesSerializer extends AbstractSerializer<Pages> {

    public static class Factory implements AbstractSerializer.SerializerFactory<Pages> {

        public PagesSerializer createSerializer() {
            return new PagesSerializer();
        }
    }

    public PagesSerializer() {
        super("Pages");
    }

    @Override
    protected void serializeElements(Pages value, Output output, SerializerContext context)
        throws SerializationException {
        super.serializeElements(value, output, context);
        // Each image becomes its own child element, in the iteration order of getImages, written
        // after whatever the base class emits.
        serializeChildrenIterable(value.getImages(), output, context);
    }

    /**
     * Same namespace string as the other serializers in this package.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
