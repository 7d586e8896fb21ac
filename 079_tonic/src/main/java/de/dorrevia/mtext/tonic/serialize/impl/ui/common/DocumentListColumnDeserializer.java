/*
 * Reads a DocumentListColumn element whose column type is carried in the element text rather than
 * in an attribute. DocumentListColumnTypeConverter turns that text into a DocumentListColumnType
 * and stores it as the Type prop. createDeserializedObject then passes the Type prop to the
 * DocumentListColumn constructor.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.DocumentListColumn;
import de.dorrevia.mtext.tonic.ui.common.DocumentListColumnType;

/**
 * Deserializes DocumentListColumn elements.
 */
public class DocumentListColumnDeserializer extends AbstractPropDeserializer<DocumentListColumn> {
    
    /**
     * Each call builds a new deserializer, so the props one instance gathers are not shared with
     * another read.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentListColumn> {

        public DocumentListColumnDeserializer createDeserializer() {
            return new DocumentListColumnDeserializer();
        }
    }
    
    public DocumentListColumnDeserializer() {
        super("DocumentListColumn");
    }

    @Override
    protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeElementText(input, context);
        // Runs after the inherited text handling. Null or empty text gives a null type, and text
        // that names no constant raises SerializationException.
        setProp("Type", new DocumentListColumnTypeConverter().deconvert(input.getElementText()));
    }

    @Override
    protected DocumentListColumn createDeserializedObject() {
        return new DocumentListColumn((DocumentListColumnType) getProp("Type"));
    }
}
