/*
 * Writes a DataNodeSubtypeFormats value as a "DataNodeSubtypeFormats" element in the tonic dom
 * namespace. Its Input, Output and Edit children are emitted in that fixed order, after whatever
 * elements the base serializer writes.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeSubtypeFormats;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for class <code>DataNodeSubtypeFormats</code>
 */
public class DataNodeSubtypeFormatsSerializer extends AbstractSerializer<DataNodeSubtypeFormats> {

    /**
     * Serializer factory for this serializer type.
     */
    public static class Factory implements SerializerFactory<DataNodeSubtypeFormats> {
        /**
         * Creates a new serializer.
         *
         * @return The new serializer.
         */
        @Override
        public DataNodeSubtypeFormatsSerializer createSerializer() {
            return new DataNodeSubtypeFormatsSerializer();
        }
    }

    /**
     * Creates a new serializer.
     */
    public DataNodeSubtypeFormatsSerializer() {
        super("DataNodeSubtypeFormats");
    }

    @Override
    protected void serializeElements(DataNodeSubtypeFormats value, Output output, SerializerContext context)
            throws SerializationException {
        // The base elements come first, so the three format children always follow them.
        super.serializeElements(value, output, context);

        // The element names Input, Output and Edit are what a reader must match, so renaming any
        // of them changes the stored format.
        serializeElement("Input", value.getInput(), output,
                context);
        serializeElement("Output", value.getOutput(), output,
                context);
        serializeElement("Edit", value.getEdit(), output,
                context);
    }

    @Override
    protected String getNamespace() {
        // This is the same namespace URN used by the other serializers in this package, so all
        // these elements share one namespace.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
