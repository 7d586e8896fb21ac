/*
 * Writes a Pages object as a "Pages" element whose children are the object's images. They are
 * handed to serializeChildrenIterable after any elements the superclass writes. The Factory
 * returns a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.additional;

import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class PagesSerializer extends AbstractSerializer<Pages> {

    public static class Factory implements SerializerFactory<Pages> {

        @Override
        public PagesSerializer createSerializer() {
            return new PagesSerializer();
        }

    }

    public PagesSerializer() {
        super("Pages");
    }

    @Override
    protected void serializeElements(Pages element, Output output, SerializerContext context)
        throws SerializationException {
        super.serializeElements(element, output, context);
        // The images are passed as one iterable, without a wrapping element name such as
        // serializeElement takes.
        serializeChildrenIterable(element.getImages(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
