/*
 * Reads a DataWithDefinition element through a builder. The Definition child is passed to
 * setDefinition and the Data child to setData on the builder the base class keeps as mBuilder.
 * This is the read side of DataWithDefinitionSerializer, which writes the same two element names.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.UserNode;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DataWithDefinitionDeserializer
    extends AbstractBuilderDeserializer<DataWithDefinition, DataWithDefinition.Builder> {

    public static class Factory implements DeserializerFactory<DataWithDefinition> {
        @Override
        public DataWithDefinitionDeserializer createDeserializer() {
            return new DataWithDefinitionDeserializer();
        }
    }

    public DataWithDefinitionDeserializer() {
        super("DataWithDefinition");
    }

    /**
     * Returning null here and true from checkParentObject leaves the parent unconstrained.
     */
    protected Class<?> getParentObjectClass() {
        return null;
    }

    protected boolean checkParentObject(Object parent) {
        return true;
    }

    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<DataNodeDef>("Definition", DataNodeDef.class) {
            public void processDeserializedChild(final DataNodeDef child) throws SerializationException {
                // Each child goes straight into the builder, so the order of Definition and Data
                // in the input does not matter here.
                mBuilder.setDefinition(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<UserNode>("Data", UserNode.class) {
            public void processDeserializedChild(final UserNode child) throws SerializationException {
                mBuilder.setData(child);
            }
        });
    }

    /**
     * Returns a new builder from DataWithDefinition.builder(); the parent argument is not used.
     */
    protected DataWithDefinition.Builder createBuilder(Object parent) {
        return DataWithDefinition.builder();
    }
}
