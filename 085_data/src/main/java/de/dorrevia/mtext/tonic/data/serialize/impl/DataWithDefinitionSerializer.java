/*
 * Writes a DataWithDefinition as an element in the tonic dom namespace holding a Definition child
 * and a Data child. DataWithDefinitionDeserializer maps these same names back onto its builder.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataWithDefinitionSerializer extends AbstractSerializer<DataWithDefinition> {
    public static class Factory implements SerializerFactory<DataWithDefinition> {
        @Override
        public DataWithDefinitionSerializer createSerializer() {
            return new DataWithDefinitionSerializer();
        }
    }

    public DataWithDefinitionSerializer() {
        super("DataWithDefinition");
    }

    protected void serializeElements(DataWithDefinition value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // Definition is written before Data. These element names must stay equal to the ones
        // registered in DataWithDefinitionDeserializer, or the values are not read back.
        serializeElement("Definition", value.getDefinition(), output, context);
        serializeElement("Data", value.getData(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
