/*
 * Writes a DataNodeSubtype as a DataNodeSubtype element. Its data type and name become attributes
 * and its settings become a Settings child element. The data type is left out when it is TEXT.
 * DataNodeSubtypeDeserializer reads the same attribute and element names back.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeSubtype;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

@SuppressWarnings("WeakerAccess")
public class DataNodeSubtypeSerializer extends AbstractSerializer<DataNodeSubtype> {

    public static class Factory implements SerializerFactory<DataNodeSubtype> {

        @SuppressWarnings("WeakerAccess")
        @Override
        public DataNodeSubtypeSerializer createSerializer() {
            return new DataNodeSubtypeSerializer();
        }
    }

    public DataNodeSubtypeSerializer() {
        super("DataNodeSubtype");
    }

    @Override
    protected void serializeAttributes(DataNodeSubtype value, Output output, SerializerContext ctx) throws SerializationException {
        super.serializeAttributes(value, output, ctx);
        // TEXT is the only type left unwritten, so a subtype element without data-type was written
        // for a TEXT subtype.
        if (value.getType() != DataType.TEXT) {
            serializeAttribute("data-type", new DataTypeConverter(), value.getType(), output);
        }
        // The name is always written; the deserializer also forwards it to a registered
        // LegacyTranslationResolver.
        serializeAttribute("name", value.getName(), output);
    }

    @Override
    protected void serializeElements(DataNodeSubtype value, Output output, SerializerContext ctx) throws SerializationException {
        super.serializeElements(value, output, ctx);
        // The Settings child name must match the processor in DataNodeSubtypeDeserializer, which
        // gives the settings deserializer the data type it needs.
        serializeElement("Settings", value.getSettings(), output, ctx);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
