/*
 * Builds a TablePartRef from a TablePartRef element, reusing the shared part reference handling,
 * adding Param children, and accepting only a TableElement as the parent object.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TablePartRefDeserializer extends PartRefDeserializer<TablePartRef, TablePartRef.Builder> {
    public static class Factory implements AbstractDeserializer.DeserializerFactory<TablePartRef> {
        @Override
        public TablePartRefDeserializer createDeserializer() {
            // Creates a fresh deserializer on each call, since the builder in mBuilder belongs to
            // a single instance.
            return new TablePartRefDeserializer();
        }
    }

    public TablePartRefDeserializer() {
        super("TablePartRef");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<Param>("Param", Param.class) {
            @Override
            public void processDeserializedChild(final Param child) throws SerializationException {
                // Each Param child is added in turn, so the builder receives the params in the
                // order they appear in the input.
                mBuilder.addParam(child);
            }
        });
    }

    @Override
    protected TablePartRef.Builder createBuilder(final Object parent) {
        // The cast throws ClassCastException for a parent that is not a TableElement;
        // checkParentObject and getParentObjectClass check the same type and need to change along
        // with it.
        return TablePartRef.builder((TableElement) parent);
    }

    protected Class<?> getParentObjectClass() {
        return TableElement.class;
    }

    protected boolean checkParentObject(final Object parent) {
        return parent instanceof TableElement;
    }
}
