/*
 * Shared base for annotation deserializers: it reads the id attribute into the builder that the
 * concrete subclass creates. Subclasses therefore only handle their own attributes and children.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.Annotation;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class AnnotationDeserializer<T extends Annotation, B extends Annotation.Builder<T,B>> extends AbstractBuilderDeserializer<T, B> {

    protected AnnotationDeserializer(String serializedClassName) {
        super(serializedClassName);
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // mBuilder is the inherited builder; AnnotationStartDeserializer calls super first, so the
        // id is set before its type.
        mBuilder.setId(input.getAttributeValue("id"));
    }
}
