/*
 * Writes an Annotations container as an element whose children are its annotations, in the order
 * getAnnotations yields them. AnnotationsDeserializer reads them back through addAnnotation.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class AnnotationsSerializer extends AbstractSerializer<Annotations> {

    public static class Factory implements AbstractSerializer.SerializerFactory<Annotations> {

        @Override
        public AnnotationsSerializer createSerializer() {
            return new AnnotationsSerializer();
        }
    }

    public AnnotationsSerializer() {
        super("Annotations");
    }

    @Override
    protected void serializeElements(Annotations value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Written after any base-class elements, with one child element per annotation, whether
        // start or end.
        serializeChildrenIterable(value.getAnnotations(), output, context);
    }

    /**
     * Same namespace string as the other serializers.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
