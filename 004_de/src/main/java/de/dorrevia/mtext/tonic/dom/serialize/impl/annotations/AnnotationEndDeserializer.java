/*
 * Reads an "AnnotationEnd" element into an AnnotationEnd through its Builder, adding nothing of
 * its own to what AnnotationDeserializer reads.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotationEnd;

public class AnnotationEndDeserializer extends AnnotationDeserializer<AnnotationEnd, AnnotationEnd.Builder> {

    public static class Factory implements DeserializerFactory<AnnotationEnd> {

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

    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    /**
     * Every parent object is accepted, and createBuilder also ignores the parent, so this check
     * never rejects where an end marker appears.
     */
    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }

}
