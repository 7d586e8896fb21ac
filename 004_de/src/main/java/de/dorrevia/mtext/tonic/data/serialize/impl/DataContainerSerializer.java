/*
 * Writes a DataContainer as a DataContainer element in the tonic dom namespace. Each entry of
 * getData() is written as a child after whatever the base class writes. The nested Factory returns
 * a new serializer on every call.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataContainerSerializer extends AbstractSerializer<DataContainer>
{
    public DataContainerSerializer()
    {
        super("DataContainer");
    }

    public static class Factory implements SerializerFactory<DataContainer>
    {
        @Override
        public DataContainerSerializer createSerializer()
        {
            return new DataContainerSerializer();
        }
    }

    @Override
    protected void serializeElements(DataContainer value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // The data entries are written after the base class's elements, so they form the last part
        // of the element.
        serializeChildrenIterable(value.getData(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
