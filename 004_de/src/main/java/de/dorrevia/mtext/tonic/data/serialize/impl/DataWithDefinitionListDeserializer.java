/*
 * Reads a "DataWithDefinitionList" element by deserializing each nested "DataWithDefinition" child
 * and appending it to the list builder. The list therefore keeps the order in which the children
 * occur in the input. Nothing about the parent object is checked.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.DataWithDefinitionList;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializes an instance of <code>DataWithDefinitionList</code>
 */
public class DataWithDefinitionListDeserializer extends AbstractBuilderDeserializer<DataWithDefinitionList, DataWithDefinitionList.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<DataWithDefinitionList> {
        /**
         * Creates a new deserializer.
         *
         * @return The new deserializer.
         */
        @Override
        public DataWithDefinitionListDeserializer createDeserializer() {
            return new DataWithDefinitionListDeserializer();
        }
    }

    /**
     * Creates a new deserializer.
     */
    public DataWithDefinitionListDeserializer() {
        super("DataWithDefinitionList");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DataWithDefinition>("DataWithDefinition", DataWithDefinition.class) {
            @Override
            public void processDeserializedChild(DataWithDefinition child) throws SerializationException {
                // Each child is appended as soon as its own deserialization finishes, so list
                // order follows document order, and repeated children are all kept.
                mBuilder.addList(child);
            }
        });
    }

    /**
     * The parent argument is ignored; every call starts an empty list builder from
     * DataWithDefinitionList.builder().
     */
    @Override
    protected DataWithDefinitionList.Builder createBuilder(Object parent) {
        return DataWithDefinitionList.builder();
    }

    /**
     * Together with checkParentObject returning true, this places no restriction on the parent
     * object.
     */
    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
