/*
 * Writes a DataNodeSubtypes container as a "DataNodeSubtypes" element in the tonic dom namespace.
 * After the base elements, each child returned by getChildren is serialized in iteration order;
 * the container adds no attributes or named elements of its own.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeSubtypes;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for class <code>DataNodeSubtypes</code>
 */
public class DataNodeSubtypesSerializer extends AbstractSerializer<DataNodeSubtypes> {

    /**
     * Serializer factory for this serializer type.
     */
    public static class Factory implements SerializerFactory<DataNodeSubtypes> {
        /**
         * Creates a new serializer.
         *
         * @return The new serializer.
         */
        @Override
        public DataNodeSubtypesSerializer createSerializer() {
            return new DataNodeSubtypesSerializer();
        }
    }

    /**
     * Creates a new serializer.
     */
    public DataNodeSubtypesSerializer() {
        super("DataNodeSubtypes");
    }

    @Override
    protected void serializeElements(DataNodeSubtypes value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);

        // Children are handed over as an iterable, so their output order follows getChildren, and
        // no per-child wrapper element is added here.
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
