/*
 * Writes a FavouriteFolderInfo as an element with its name and two flags as attributes and its
 * access rights as a nested AccessRights element, the layout FavouriteFolderInfoDeserializer reads
 * back. Each override calls the base version first and then adds its own items. Factory returns a
 * new serializer on each call.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.FavouriteFolderInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class FavouriteFolderInfoSerializer extends AbstractSerializer<FavouriteFolderInfo> {

    public static class Factory implements AbstractSerializer.SerializerFactory<FavouriteFolderInfo> {

        public FavouriteFolderInfoSerializer createSerializer() {
            return new FavouriteFolderInfoSerializer();
        }
    }

    public FavouriteFolderInfoSerializer() {
        super("FavouriteFolderInfo");
    }

    @Override
    protected void serializeAttributes(FavouriteFolderInfo value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("name", value.getName(), output);
        // The booleans go through BooleanConverter so their text is what the deserializer's
        // converter accepts.
        serializeAttribute("containsFavourites", new BooleanConverter(), value.isContainsFavourites(), output);
        serializeAttribute("containsSubfolders", new BooleanConverter(), value.isContainsSubfolders(), output);
    }

    @Override
    protected void serializeElements(FavouriteFolderInfo value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // The rights are an object rather than text, so they go into a child element whose name
        // matches the deserializer's processor.
        serializeElement("AccessRights", value.getAccessRights(), output, context);
    }
}
