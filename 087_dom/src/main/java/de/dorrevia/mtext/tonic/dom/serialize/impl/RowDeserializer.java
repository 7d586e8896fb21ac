/*
 * Reads a Row element into a Row.Builder tied to the enclosing TableElement. A Style child holding
 * a RowStyle is put on the builder, matching the Style element that RowSerializer writes. Cell,
 * RowExtensionDef, RowPartRef, RowPart and RowPartSelector children are registered by name and
 * class with no callback in this class.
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
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for {@link de.dorrevia.mtext.tonic.dom.Row}
 */
public class RowDeserializer extends NonLeafContentElementDeserializer<Row, Row.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<Row> {
        public RowDeserializer createDeserializer() {
            return new RowDeserializer();
        }
    }

    public RowDeserializer() {
        super("Row");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<RowStyle>("Style", RowStyle.class) {
            @Override
            public void processDeserializedChild(RowStyle processedChild) throws SerializationException {
                mBuilder.setStyle(processedChild);
            }
        });

        // Without an overridden callback, this class does not put these objects on mBuilder; what
        // happens to them is decided by ChildElementProcessor.
        registerChildElementProcessor(new ChildElementProcessor<>("Cell", Cell.class));
        registerChildElementProcessor(new ChildElementProcessor<>("RowExtensionDef", RowExtensionDef.class));

        registerChildElementProcessor(new ChildElementProcessor<>("RowPartRef", RowPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor<>("RowPart", RowPart.class));
        registerChildElementProcessor(new ChildElementProcessor<>("RowPartSelector", RowPartSelector.class));
    }

    @Override
    protected Row.Builder createBuilder(Object parentObject) {
        // The cast assumes a TableElement parent, the condition checkParentObject tests; any other
        // parent type fails with ClassCastException at this cast.
        return Row.builder((TableElement) parentObject);
    }

    protected Class<?> getParentObjectClass() {
        return TableElement.class;
    }

    protected boolean checkParentObject(Object parentObject) {
        // null is rejected, because instanceof is false for it.
        return parentObject instanceof TableElement;
    }

}
