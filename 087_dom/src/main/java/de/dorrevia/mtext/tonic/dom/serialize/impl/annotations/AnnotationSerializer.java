/*
 * Shared base for annotation serializers: it writes the id attribute after any base-class
 * attributes. Subclasses extend serializeAttributes or serializeElements for their own data.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.Annotation;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AnnotationSerializer<T extends Annotation> extends AbstractSerializer<T> {

    protected AnnotationSerializer(String serializedClassName) {
        super(serializedClassName);
    }

    @Override
    protected void serializeAttributes(T value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        // This is the id attribute that AnnotationDeserializer reads back into the builder.
        serializeAttribute("id", value.getId(), output);
    }

    /**
     * Same namespace string as the other serializers here.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
