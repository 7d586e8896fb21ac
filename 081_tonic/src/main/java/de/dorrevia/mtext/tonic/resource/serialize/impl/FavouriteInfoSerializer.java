/*
 * Writes a FavouriteInfo as a single element with name and data attributes and no children;
 * FavouriteInfoDeserializer reads it back by the same attribute names. Factory creates a new
 * serializer on each call.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.FavouriteInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class FavouriteInfoSerializer extends AbstractSerializer<FavouriteInfo> {

    public static class Factory implements AbstractSerializer.SerializerFactory<FavouriteInfo> {

        public FavouriteInfoSerializer createSerializer() {
            return new FavouriteInfoSerializer();
        }
    }

    public FavouriteInfoSerializer() {
        super("FavouriteInfo");
    }

    @Override
    protected void serializeAttributes(FavouriteInfo value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("name", value.getName(), output);
        // Both values are strings and are written without a converter, matching the deserializer.
        serializeAttribute("data", value.getData(), output);
    }
}
