/*
 * Writes a DataNodeSubtype as a "DataNodeSubtype" element carrying "data-type" and "name"
 * attributes, followed by one nested "Settings" element. DataNodeSubtypeDeserializer reads these
 * same attribute and element names back.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeSubtype;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for class <code>DataNodeSubtype</code>
 */
public class DataNodeSubtypeSerializer extends AbstractSerializer<DataNodeSubtype> {

    /**
     * Serializer factory for this serializer type.
     */
    public static class Factory implements SerializerFactory<DataNodeSubtype> {
        /**
         * Creates a new serializer.
         *
         * @return The new serializer.
         */
        @Override
        public DataNodeSubtypeSerializer createSerializer() {
            return new DataNodeSubtypeSerializer();
        }
    }

    /**
     * Creates a new serializer.
     */
    public DataNodeSubtypeSerializer() {
        super("DataNodeSubtype");
    }

    @Override
    protected void serializeAttributes(DataNodeSubtype value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);

        // TEXT is never written as an attribute. For example, a TEXT subtype named "x" gets only
        // name="x", and any other type also gets data-type with its converted form.
        if (value.getType() != DataType.TEXT) {
            serializeAttribute("data-type", new DataTypeConverter(),
                    value.getType(), output);
        }
        // The name is written unconditionally, after the optional type attribute.
        serializeAttribute("name", value.getName(), output);
    }

    @Override
    protected void serializeElements(DataNodeSubtype value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);

        // "Settings" is the element name that DataNodeSubtypeDeserializer's child processor
        // matches to rebuild the settings.
        serializeElement("Settings", value.getSettings(), output,
                context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
