/*
 * Writes an AnnotationEnd with only the id attribute inherited from AnnotationSerializer, under
 * the element name AnnotationEnd that AnnotationEndDeserializer expects.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotationEnd;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class AnnotationEndSerializer extends AnnotationSerializer<AnnotationEnd> {

    public static class Factory implements AbstractSerializer.SerializerFactory<AnnotationEnd> {

        @Override
        public AnnotationEndSerializer createSerializer() {
            return new AnnotationEndSerializer();
        }
    }

    public AnnotationEndSerializer() {
        super("AnnotationEnd");
    }

    /**
     * Returns the same namespace that AnnotationSerializer already returns.
     */
    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
