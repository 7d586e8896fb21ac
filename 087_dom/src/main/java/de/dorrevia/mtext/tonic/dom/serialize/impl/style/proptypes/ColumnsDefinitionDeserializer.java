/*
 * Rebuilds a ColumnsDefinition from its XML element. Each nested ColumnDefinition child is
 * collected under the "Columns" prop as it is read. Once reading ends, createDeserializedObject
 * passes that collection to the ColumnsDefinition constructor. The element name given to the
 * superclass is the same one ColumnsDefinitionSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ColumnsDefinitionDeserializer extends AbstractPropDeserializer<ColumnsDefinition> {

    public static class Factory implements DeserializerFactory<ColumnsDefinition> {

        public ColumnsDefinitionDeserializer createDeserializer(){
            return new ColumnsDefinitionDeserializer();
        }
    }

    public ColumnsDefinitionDeserializer() {
        super("ColumnsDefinition");
    }

    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // The processor runs for every ColumnDefinition child, so it uses addProp rather than
        // setProp to gather many values under one key.
        registerChildElementProcessor(new ChildElementProcessor<ColumnDefinition>("ColumnDefinition", ColumnDefinition.class) {
            public void processDeserializedChild(ColumnDefinition child) throws SerializationException {
                addProp("Columns", child);
            }
        });
    }

    protected ColumnsDefinition createDeserializedObject() {
        // The unchecked cast relies on the value that addProp built under "Columns" being
        // iterable, and the key must stay the same as the one used in the processor above.
        return new ColumnsDefinition((Iterable<ColumnDefinition>) getProp("Columns"));
    }

}
