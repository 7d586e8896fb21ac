/*
 * Reads a DataWithDefinitionList element through a builder and passes each nested
 * DataWithDefinition child to addList as it is read. Each child is itself read by the deserializer
 * registered for DataWithDefinition. The element name matches what
 * DataWithDefinitionListSerializer writes.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.DataWithDefinitionList;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DataWithDefinitionListDeserializer
    extends AbstractBuilderDeserializer<DataWithDefinitionList, DataWithDefinitionList.Builder> {

    public static class Factory implements DeserializerFactory<DataWithDefinitionList> {
        @Override
        public DataWithDefinitionListDeserializer createDeserializer() {
            return new DataWithDefinitionListDeserializer();
        }
    }

    public DataWithDefinitionListDeserializer() {
        super("DataWithDefinitionList");
    }

    /**
     * A null parent class and an always-true check leave the parent unconstrained; createBuilder
     * also ignores it.
     */
    protected Class<?> getParentObjectClass() {
        return null;
    }

    protected boolean checkParentObject(Object parent) {
        return true;
    }

    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<DataWithDefinition>("DataWithDefinition", DataWithDefinition.class) {
            public void processDeserializedChild(final DataWithDefinition child) throws SerializationException {
                // Called for each DataWithDefinition child element, adding it to the list under
                // construction.
                mBuilder.addList(child);
            }
        });
    }

    protected DataWithDefinitionList.Builder createBuilder(Object parent) {
        return DataWithDefinitionList.builder();
    }
}
