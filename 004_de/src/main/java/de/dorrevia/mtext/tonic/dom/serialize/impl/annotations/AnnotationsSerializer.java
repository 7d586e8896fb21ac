/*
 * Writes an Annotations container as an "Annotations" element whose children are its annotations,
 * serialized after the superclass's elements. The Factory creates a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class AnnotationsSerializer extends AbstractSerializer<Annotations> {

    public static class Factory implements SerializerFactory<Annotations> {

        @Override
        public AnnotationsSerializer createSerializer() {
            return new AnnotationsSerializer();
        }

    }

    public AnnotationsSerializer() {
        super("Annotations");
    }

    @Override
    protected void serializeElements(Annotations element, Output output, SerializerContext context)
        throws SerializationException {
        super.serializeElements(element, output, context);
        // Starts and ends come out of one getAnnotations iterable, so their relative order is
        // whatever that iteration yields. AnnotationsDeserializer reads them back through a single
        // addAnnotation call for both kinds.
        serializeChildrenIterable(element.getAnnotations(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
