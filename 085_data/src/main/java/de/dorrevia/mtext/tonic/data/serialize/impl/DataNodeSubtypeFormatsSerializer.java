/*
 * Writes a DataNodeSubtypeFormats as an element with up to three child format elements, named
 * Input, Output and Edit and written in that order, after whatever the superclass writes. The
 * element names match the processors and property keys in DataNodeSubtypeFormatsDeserializer, so
 * renaming one side breaks reading.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeSubtypeFormats;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataNodeSubtypeFormatsSerializer extends AbstractSerializer<DataNodeSubtypeFormats>{

    public static class Factory implements SerializerFactory<DataNodeSubtypeFormats> {
        @SuppressWarnings("WeakerAccess")
        @Override
        public DataNodeSubtypeFormatsSerializer createSerializer() {
            return new DataNodeSubtypeFormatsSerializer();
        }
    }

    public DataNodeSubtypeFormatsSerializer() {
        super("DataNodeSubtypeFormats");
    }

    @Override
    protected void serializeElements(DataNodeSubtypeFormats value, Output output, SerializerContext ctx) throws SerializationException {
        super.serializeElements(value, output, ctx);
        // Each of the three is written through serializeElement with the matching getter. Whether
        // a missing format yields no element depends on serializeElement.
        serializeElement("Input", value.getInput(), output, ctx);
        serializeElement("Output", value.getOutput(), output, ctx);
        serializeElement("Edit", value.getEdit(), output, ctx);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
