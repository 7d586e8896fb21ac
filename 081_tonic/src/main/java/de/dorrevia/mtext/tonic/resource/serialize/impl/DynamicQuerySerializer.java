/*
 * Writes a DynamicQuery as a DynamicQuery element with key and description attributes and no
 * elements of its own, the layout DynamicQueryDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DynamicQuery;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DynamicQuerySerializer extends AbstractSerializer<DynamicQuery> {

    public static class Factory implements AbstractSerializer.SerializerFactory<DynamicQuery> {
        @Override
        public DynamicQuerySerializer createSerializer() {
            return new DynamicQuerySerializer();
        }
    }

    public DynamicQuerySerializer() {
        super("DynamicQuery");
    }

    @Override
    protected void serializeAttributes(DynamicQuery value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // Both values are strings and need no converter; renaming either attribute requires the
        // same change in the deserializer.
        serializeAttribute("key", value.getKey(), output);
        serializeAttribute("description", value.getDescription(), output);
    }
}
