/*
 * Writes a DataSourceProperty as a "Property" element in the tonic dom namespace, carrying its
 * value and name as attributes rather than as child elements. The nested Factory gives
 * SerializerRegistrar a new instance per request.
 */
package de.dorrevia.mtext.tonic.testcase.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.testcase.DataSourceProperty;

public class DataSourcePropertySerializer extends AbstractSerializer<DataSourceProperty>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<DataSourceProperty>
    {
        @Override
        public DataSourcePropertySerializer createSerializer()
        {
            return new DataSourcePropertySerializer();
        }
    }

    public DataSourcePropertySerializer()
    {
        super("Property");
    }

    @Override
    protected void serializeAttributes(DataSourceProperty value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        // The value is written first, then the name, and both are passed without a converter.
        serializeAttribute("value", value.getValue(), output);
        serializeAttribute("name", value.getName(), output);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
