/*
 * Builds a DataWithDefinition from a "DataWithDefinition" element. Its Definition child,
 * deserialized as a DataNodeDef, and its Data child, deserialized as a UserNode, are each passed
 * to the builder as soon as they are read. No parent object type is required.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.UserNode;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializes an instance of <code>DataWithDefinition</code>
 */
public class DataWithDefinitionDeserializer extends AbstractBuilderDeserializer<DataWithDefinition, DataWithDefinition.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<DataWithDefinition> {
        /**
         * Creates a new deserializer.
         *
         * @return The new deserializer.
         */
        @Override
        public DataWithDefinitionDeserializer createDeserializer() {
            return new DataWithDefinitionDeserializer();
        }
    }

    /**
     * Creates a new deserializer.
     */
    public DataWithDefinitionDeserializer() {
        super("DataWithDefinition");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // The element names "Definition" and "Data" are what the input must use; each name maps to
        // exactly one builder setter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DataNodeDef>("Definition", DataNodeDef.class) {
            @Override
            public void processDeserializedChild(DataNodeDef child) throws SerializationException {
                mBuilder.setDefinition(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UserNode>("Data", UserNode.class) {
            @Override
            public void processDeserializedChild(UserNode child) throws SerializationException {
                mBuilder.setData(child);
            }
        });
    }

    /**
     * A fresh builder comes from DataWithDefinition.builder() on each call, and the parent
     * argument is not used.
     */
    @Override
    protected DataWithDefinition.Builder createBuilder(Object parent) {
        return DataWithDefinition.builder();
    }

    /**
     * A null parent class combined with checkParentObject returning true means the element is
     * accepted under any parent.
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
