/*
 * Writes a DataNodeSubtypeSettings value as a "DataNodeSubtypeSettings" element with Validation,
 * Format and Description children, in that order, after the base elements. The description is
 * written with CDATA content type.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeSubtypeSettings;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;

/**
 * Serializer for class <code>DataNodeSubtypeSettings</code>
 */
public class DataNodeSubtypeSettingsSerializer extends AbstractSerializer<DataNodeSubtypeSettings> {

    /**
     * Serializer factory for this serializer type.
     */
    public static class Factory implements SerializerFactory<DataNodeSubtypeSettings> {
        /**
         * Creates a new serializer.
         *
         * @return The new serializer.
         */
        @Override
        public DataNodeSubtypeSettingsSerializer createSerializer() {
            return new DataNodeSubtypeSettingsSerializer();
        }
    }

    /**
     * Creates a new serializer.
     */
    public DataNodeSubtypeSettingsSerializer() {
        super("DataNodeSubtypeSettings");
    }

    @Override
    protected void serializeElements(DataNodeSubtypeSettings value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);

        // These element names must match the child processors of
        // DataNodeSubtypeSettingsDeserializer, which reads them in any order.
        serializeElement("Validation",
                value.getValidation(), output, context);
        // The singular "Format" is the element name; the deserializer stores it under the prop key
        // "Formats".
        serializeElement("Format", value.getFormats(),
                output, context);
        // The description alone is passed ContentType.CDATA; the validation and formats use the
        // default content handling.
        serializeElement("Description",
                value.getDescription(), output, context, ContentType.CDATA);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
