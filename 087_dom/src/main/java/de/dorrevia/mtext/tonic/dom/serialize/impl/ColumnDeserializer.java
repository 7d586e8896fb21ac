/*
 * Rebuilds a Column from a "Column" element through a Column.Builder created for the parent Table.
 * Attributes are read first. Child elements are then routed by name to registered processors, and
 * each processor writes into the shared mBuilder field. The visibility condition can arrive as a
 * visibleIf attribute or as a VisibleIf child element, and both paths call the same builder
 * setter.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ColumnDeserializer extends ContentElementDeserializer<Column, Column.Builder> {

    public static class Factory implements DeserializerFactory<Column> {
        @Override
        public ColumnDeserializer createDeserializer() {
            return new ColumnDeserializer();
        }
    }

    public ColumnDeserializer() {
        super("Column");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // The attribute arrives as a raw string, while a VisibleIf child element reaches the same
        // setter as a deserialized Script.
        mBuilder.setVisibleIfScript(input.getAttributeValue("visibleIf"));
    }

    @Override
    protected void initChildElementProcessors() {
        // Calling super first keeps the inherited processors registered, including the
        // DynamicStyles wrapper from ContentElementDeserializer, alongside the column-specific
        // ones.
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<Script>("VisibleIf", Script.class) {
            @Override
            public void processDeserializedChild(Script child) throws SerializationException {
                mBuilder.setVisibleIfScript(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ColumnStyle>("Style", ColumnStyle.class) {
            @Override
            public void processDeserializedChild(ColumnStyle child) throws SerializationException {
                mBuilder.setStyle(child);
            }
        });
    }

    @Override
    protected Column.Builder createBuilder(Object parent) {
        // The cast assumes the parent is a Table, which is the type checkParentObject tests for;
        // any other parent fails here with ClassCastException.
        return Column.builder((Table) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return Table.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return parent instanceof Table;
    }
}
