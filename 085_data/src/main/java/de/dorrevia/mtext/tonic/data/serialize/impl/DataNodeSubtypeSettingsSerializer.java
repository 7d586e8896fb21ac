/*
 * Writes a DataNodeSubtypeSettings as an element of the same name in the tonic dom namespace, with
 * Validation, Format and Description children that DataNodeSubtypeSettingsDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeSubtypeSettings;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;

public class DataNodeSubtypeSettingsSerializer extends AbstractSerializer<DataNodeSubtypeSettings> {
    public static class Factory implements SerializerFactory<DataNodeSubtypeSettings> {
        @Override
        public DataNodeSubtypeSettingsSerializer createSerializer() {
            return new DataNodeSubtypeSettingsSerializer();
        }
    }

    public DataNodeSubtypeSettingsSerializer() {
        super("DataNodeSubtypeSettings");
    }

    /**
     * Base elements are written first, then Validation, Format and Description in that order. The
     * description is written as CDATA content, and the formats object goes out under the singular
     * name Format that the deserializer registers.
     */
    protected void serializeElements(DataNodeSubtypeSettings value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        serializeElement("Validation", value.getValidation(), output, context);
        serializeElement("Format", value.getFormats(), output, context);
        serializeElement("Description", value.getDescription(), output, context, ContentType.CDATA);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
