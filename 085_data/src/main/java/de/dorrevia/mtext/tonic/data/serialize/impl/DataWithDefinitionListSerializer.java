/*
 * Writes a DataWithDefinitionList as an element of the same name in the tonic dom namespace. The
 * serialized entries of getList are its children, and DataWithDefinitionListDeserializer reads
 * them back into a list.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataWithDefinitionList;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataWithDefinitionListSerializer extends AbstractSerializer<DataWithDefinitionList> {
    public static class Factory implements SerializerFactory<DataWithDefinitionList> {
        @Override
        public DataWithDefinitionListSerializer createSerializer() {
            return new DataWithDefinitionListSerializer();
        }
    }

    public DataWithDefinitionListSerializer() {
        super("DataWithDefinitionList");
    }

    protected void serializeElements(DataWithDefinitionList value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // The entries are written after whatever the base class writes, and no wrapping element
        // name is given here.
        serializeChildrenIterable(value.getList(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
