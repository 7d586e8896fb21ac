/*
 * Writes a DataSourceProperties object as a "DataSourceProperties" element in the tonic dom
 * namespace, with its properties as child elements. Each property is written by whatever
 * serializer the context finds for its type. The nested Factory hands the registrar a new
 * serializer each time one is requested.
 */
package de.dorrevia.mtext.tonic.testcase.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.testcase.DataSourceProperties;

public class DataSourcePropertiesSerializer extends AbstractSerializer<DataSourceProperties>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<DataSourceProperties>
    {
        @Override
        public DataSourcePropertiesSerializer createSerializer()
        {
            return new DataSourcePropertiesSerializer();
        }
    }

    public DataSourcePropertiesSerializer()
    {
        super("DataSourceProperties");
    }

    @Override
    protected void serializeElements(DataSourceProperties value, Output output, SerializerContext context)
        throws SerializationException
    {
        // Whatever the base class writes comes before the property children.
        super.serializeElements(value, output, context);
        serializeChildrenIterable(value.getProperties(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
