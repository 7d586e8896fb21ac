/*
 * Rebuilds an Annotations container from an element that holds AnnotationStart and AnnotationEnd
 * children. Each child is deserialized as its own type and then passed to addAnnotation on the
 * shared builder, so both kinds end up in one Annotations object. The container accepts any
 * parent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotationEnd;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationStart;
import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class AnnotationsDeserializer extends AbstractBuilderDeserializer<Annotations, Annotations.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<Annotations> {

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
        // register first processor
        registerChildElementProcessor(new ChildElementProcessor<AnnotationEnd>("AnnotationEnd", AnnotationEnd.class) {
            @Override
            public void processDeserializedChild(AnnotationEnd child) throws SerializationException {
                // The same addAnnotation call handles both kinds, so the builder receives starts
                // and ends interleaved as their elements are processed.
                mBuilder.addAnnotation(child);
            }
        });
        // register second processor
        registerChildElementProcessor(new ChildElementProcessor<AnnotationStart>("AnnotationStart", AnnotationStart.class) {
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

    /**
     * Null here and true below mean the container is not tied to any particular parent, and
     * createBuilder ignores the parent too.
     */
    protected Class<?> getParentObjectClass() {
        return null;
    }

    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
