/*
 * Turns a serialized SectionPartRef element into a SectionPartRef through a builder that is bound
 * to the enclosing SectionElement. The parent object is tested and then cast as a SectionElement.
 * Each nested Param child is added to that builder, on top of the child handling the superclass
 * registers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SectionPartRefDeserializer extends PartRefDeserializer<SectionPartRef, SectionPartRef.Builder> {
    /**
     * Each createDeserializer call returns a new instance, so the builder held in mBuilder is
     * never shared between two uses.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<SectionPartRef> {
        @Override
        public SectionPartRefDeserializer createDeserializer() {
            return new SectionPartRefDeserializer();
        }
    }

    public SectionPartRefDeserializer() {
        super("SectionPartRef");
    }

    @Override
    protected SectionPartRef.Builder createBuilder(Object pParent) {
        // The cast throws ClassCastException for any other parent type; checkParentObject makes
        // the same test without throwing.
        SectionElement parent = (SectionElement)pParent;
        return SectionPartRef.builder(parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return SectionElement.class;
    }

    @Override
    protected boolean checkParentObject(Object pObj) {
        return (pObj instanceof SectionElement);
    }

    @Override
    protected void initChildElementProcessors() {
        // Without this call the child processors that the superclass registers would be missing,
        // and only Param would be handled.
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<Param>("Param", Param.class){
            @Override
            public void processDeserializedChild(Param pObject ) throws SerializationException {
                // Each Param element adds one param to the builder in mBuilder, so a reference
                // with three Param children gets three params.
                mBuilder.addParam(pObject );
            }
        });
    }
}
