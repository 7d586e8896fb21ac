/*
 * Deserializes an AnnotationEnd element. Beyond the id read by AnnotationDeserializer, it reads no
 * attributes or children of its own and accepts any parent object.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotationEnd;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class AnnotationEndDeserializer extends AnnotationDeserializer<AnnotationEnd, AnnotationEnd.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<AnnotationEnd> {

        @Override
        public AnnotationEndDeserializer createDeserializer() {
            return new AnnotationEndDeserializer();
        }
    }

    public AnnotationEndDeserializer() {
        super("AnnotationEnd");
    }

    @Override
    protected AnnotationEnd.Builder createBuilder(Object parent) {
        return new AnnotationEnd.Builder();
    }

    /**
     * Returning null here and true from checkParentObject puts no restriction on the parent, and
     * createBuilder ignores the parent as well.
     */
    protected Class<?> getParentObjectClass() {
        return null;
    }

    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
