/*
 * Builds a RowPartRef from a RowPartRef element, adding Param children on top of the shared part
 * reference handling, and requires the parent object to be a RowElement.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class RowPartRefDeserializer extends PartRefDeserializer<RowPartRef, RowPartRef.Builder> {
    public static class Factory implements AbstractDeserializer.DeserializerFactory<RowPartRef> {
        @Override
        public RowPartRefDeserializer createDeserializer() {
            // Creates a new deserializer on each call, since each instance holds its own builder
            // in mBuilder.
            return new RowPartRefDeserializer();
        }
    }

    public RowPartRefDeserializer() {
        super("RowPartRef");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<Param>("Param", Param.class) {
            @Override
            public void processDeserializedChild(final Param child) throws SerializationException {
                // Each Param is added as it is read, so the builder receives the params in
                // document order.
                mBuilder.addParam(child);
            }
        });
    }

    @Override
    protected RowPartRef.Builder createBuilder(final Object parent) {
        // The cast throws ClassCastException for any parent that is not a RowElement;
        // checkParentObject and getParentObjectClass test the same type and must change with it.
        return RowPartRef.builder((RowElement) parent);
    }

    protected Class<?> getParentObjectClass() {
        return RowElement.class;
    }

    protected boolean checkParentObject(final Object parent) {
        return parent instanceof RowElement;
    }
}
