/*
 * Reads a "Row" element back into a Row through a Row.Builder bound to the enclosing TableElement.
 * initChildElementProcessors maps each accepted child element name to the class it is read as.
 * Only Style is routed to a dedicated builder setter; every other name takes the processor's
 * default handling. The parent type appears in three places: the cast in createBuilder,
 * getParentObjectClass and checkParentObject. These three must agree.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class RowDeserializer extends NonLeafContentElementDeserializer<Row, Row.Builder> {
    /**
     * Each call returns a new RowDeserializer, so the factory keeps no instance of its own.
     */
    public static class Factory implements DeserializerFactory<Row> {
        public RowDeserializer createDeserializer() {
            return new RowDeserializer();
        }
    }

    public RowDeserializer() {
        super("Row");
    }

    @Override
    protected void initChildElementProcessors() {
        // Calling super first keeps whatever processors the base class registers, and the
        // Row-specific names are added after them.
        super.initChildElementProcessors();

        // Style is passed to setStyle on the builder. This pairs with RowSerializer, which writes
        // getStyle under the same element name.
        registerChildElementProcessor(new ChildElementProcessor<RowStyle>("Style", RowStyle.class) {
            public void processDeserializedChild(final RowStyle deserializedChild) throws SerializationException {
                mBuilder.setStyle(deserializedChild);
            }
        });
        // The remaining names use the processor's default handling, with the child typed by the
        // given class. An element whose name is not registered here or by the base class gets no
        // processor from this class.
        registerChildElementProcessor(new ChildElementProcessor<Cell>("Cell", Cell.class));
        registerChildElementProcessor(new ChildElementProcessor<RowExtensionDef>("RowExtensionDef", RowExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor<RowPartRef>("RowPartRef", RowPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor<RowPart>("RowPart", RowPart.class));
        registerChildElementProcessor(new ChildElementProcessor<RowPartSelector>("RowPartSelector", RowPartSelector.class));
    }

    @Override
    protected Row.Builder createBuilder(final Object parent) {
        // The cast throws ClassCastException for a parent that is not a TableElement, which is the
        // same type test checkParentObject applies.
        return Row.builder((TableElement) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return TableElement.class;
    }

    @Override
    protected boolean checkParentObject(final Object parent) {
        return parent instanceof TableElement;
    }
}
