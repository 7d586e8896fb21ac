/*
 * Builds a SectionPartRef from a SectionPartRef element, reusing the shared part reference
 * handling, adding Param children, and accepting only a SectionElement as the parent object.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SectionPartRefDeserializer extends PartRefDeserializer<SectionPartRef, SectionPartRef.Builder> {
    public static class Factory implements AbstractDeserializer.DeserializerFactory<SectionPartRef> {
        @Override
        public SectionPartRefDeserializer createDeserializer() {
            // Creates a new instance per call, because each deserializer keeps its own builder
            // state in mBuilder.
            return new SectionPartRefDeserializer();
        }
    }

    public SectionPartRefDeserializer() {
        super("SectionPartRef");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<Param>("Param", Param.class) {
            @Override
            public void processDeserializedChild(final Param child) throws SerializationException {
                // Params are added one at a time in the order they are read, so no later Param
                // replaces an earlier one through this call.
                mBuilder.addParam(child);
            }
        });
    }

    @Override
    protected SectionPartRef.Builder createBuilder(final Object parent) {
        // Any parent other than a SectionElement makes this cast throw ClassCastException;
        // checkParentObject and getParentObjectClass name the same type and must be kept in step
        // with it.
        return SectionPartRef.builder((SectionElement) parent);
    }

    protected Class<?> getParentObjectClass() {
        return SectionElement.class;
    }

    protected boolean checkParentObject(final Object parent) {
        return parent instanceof SectionElement;
    }
}
