/*
 * Writes a DataNodeSubtypes collection as a DataNodeSubtypes element in the tonic dom namespace,
 * with the serialized subtypes as its children, which is the form DataNodeSubtypesDeserializer
 * expects.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeSubtypes;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataNodeSubtypesSerializer extends AbstractSerializer<DataNodeSubtypes> {
    public static class Factory implements SerializerFactory<DataNodeSubtypes> {
        @Override
        public DataNodeSubtypesSerializer createSerializer() {
            return new DataNodeSubtypesSerializer();
        }
    }

    public DataNodeSubtypesSerializer() {
        super("DataNodeSubtypes");
    }

    protected void serializeElements(DataNodeSubtypes value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // No element name is passed here, unlike serializeElement elsewhere, so each child's
        // element name comes from how serializeChildrenIterable writes each item.
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
