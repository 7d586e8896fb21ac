/*
 * Reads a DocumentList element whose columns sit inside a Columns wrapper element, one Column
 * element for each column. A processor registered inside the wrapper appends every deserialized
 * DocumentListColumn to the Columns prop. createDeserializedObject then hands that collected list
 * to the DocumentList constructor.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.DocumentList;
import de.dorrevia.mtext.tonic.ui.common.DocumentListColumn;

import java.util.List;

/**
 * Deserializes DocumentList elements.
 */
public class DocumentListDeserializer extends AbstractPropDeserializer<DocumentList> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentList> {

        public DocumentListDeserializer createDeserializer() {
            return new DocumentListDeserializer();
        }
    }

    public DocumentListDeserializer() {
        super("DocumentList");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // The wrapper only groups the Column children. The Column processor is registered inside
        // it, so it handles columns only when they appear within a Columns element.
        registerChildElementProcessor(new WrapperChildElementProcessor("Columns") {

            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<DocumentListColumn>("Column",
                        DocumentListColumn.class) {

                    @Override
                    public void processDeserializedChild(DocumentListColumn documentListColumn) throws SerializationException {
                        // addProp accumulates, so columns keep the order in which they are added.
                        addProp("Columns", documentListColumn);
                    }
                });
            }
        });
    }

    @Override
    protected DocumentList createDeserializedObject() {
        // The accumulated Columns prop is passed on as a raw List, so its element type is not
        // checked here.
        return new DocumentList((List)getProp("Columns"));
    }
}
