/*
 * Reads a DataNodeSubtypes element by collecting every nested DataNodeSubtype child into one prop
 * and building the collection from it. This is the read side of DataNodeSubtypesSerializer, and it
 * uses the same element name.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeSubtype;
import de.dorrevia.mtext.tonic.data.DataNodeSubtypes;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DataNodeSubtypesDeserializer extends AbstractPropDeserializer<DataNodeSubtypes> {
    public static class Factory implements DeserializerFactory<DataNodeSubtypes> {
        @Override
        public DataNodeSubtypesDeserializer createDeserializer() {
            return new DataNodeSubtypesDeserializer();
        }
    }

    public DataNodeSubtypesDeserializer() {
        super("DataNodeSubtypes");
    }

    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<DataNodeSubtype>("DataNodeSubtype", DataNodeSubtype.class) {
            public void processDeserializedChild(DataNodeSubtype child) throws SerializationException {
                // addProp is used here, unlike setProp in the other deserializers. The collected
                // Children prop is read back as an Iterable of subtypes when the object is built.
                addProp("Children", child);
            }
        });
    }

    protected DataNodeSubtypes createDeserializedObject() {
        return new DataNodeSubtypes((Iterable<DataNodeSubtype>) getProp("Children"));
    }
}
