/*
 * Base for annotation serializers. It adds an "id" attribute after the inherited attributes and
 * fixes the dom namespace, leaving the element name to each subclass through the constructor.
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
    protected void serializeAttributes(T element, Output output, SerializerContext context)
        throws SerializationException {
        super.serializeAttributes(element, output, context);
        // The id is written without a converter, exactly as the value getId returns.
        serializeAttribute("id", element.getId(), output);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
