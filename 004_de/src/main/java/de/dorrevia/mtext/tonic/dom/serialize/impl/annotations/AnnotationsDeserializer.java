/*
 * Rebuilds an Annotations container from an "Annotations" element whose children are
 * AnnotationStart and AnnotationEnd elements. Each child is first deserialized into its own
 * object. A processor registered under that element name and class then hands the object to the
 * builder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotationEnd;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationStart;
import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class AnnotationsDeserializer extends AbstractBuilderDeserializer<Annotations, Annotations.Builder> {

    public static class Factory implements DeserializerFactory<Annotations> {

        @Override
        public AnnotationsDeserializer createDeserializer() {
            return new AnnotationsDeserializer();
        }

    }

    public AnnotationsDeserializer() {
        super("Annotations");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // Both processors call the same addAnnotation, so start and end markers reach the builder
        // in the order the children are processed. This mirrors the single iterable that
        // AnnotationsSerializer writes.
        registerChildElementProcessor(new ChildElementProcessor<AnnotationEnd>("AnnotationEnd", AnnotationEnd.class) {
            @Override
            public void processDeserializedChild(AnnotationEnd child) throws SerializationException {
                mBuilder.addAnnotation(child);
            }
        });

        registerChildElementProcessor(
            new ChildElementProcessor<AnnotationStart>("AnnotationStart", AnnotationStart.class) {
                @Override
                public void processDeserializedChild(AnnotationStart child) throws SerializationException {
                    mBuilder.addAnnotation(child);
                }
            });
    }

    @Override
    protected Annotations.Builder createBuilder(Object parent) {
        return new Annotations.Builder();
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    /**
     * There is no parent check: any parent, including null, is accepted.
     */
    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }

}
