/*
 * Writes a FavouriteFolderResource as an element with a path attribute and two collections,
 * subfolders and then favourites, each under its own wrapper element. The wrapper names Subfolders
 * and Favourites are the ones FavouriteFolderResourceDeserializer registers, so renaming either
 * side alone breaks reading. Factory returns a new serializer per call.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.FavouriteFolderResource;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class FavouriteFolderResourceSerializer extends AbstractSerializer<FavouriteFolderResource> {

    public static class Factory implements AbstractSerializer.SerializerFactory<FavouriteFolderResource> {

        public FavouriteFolderResourceSerializer createSerializer() {
            return new FavouriteFolderResourceSerializer();
        }
    }

    public FavouriteFolderResourceSerializer() {
        super("FavouriteFolderResource");
    }

    @Override
    protected void serializeAttributes(FavouriteFolderResource value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("path", value.getPath(), output);
    }

    @Override
    protected void serializeElements(FavouriteFolderResource value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Each collection goes under a named wrapper element, which the deserializer's
        // WrapperChildElementProcessor of the same name unpacks item by item.
        serializeIterable("Subfolders", value.getSubfolders(), output, context);
        serializeIterable("Favourites", value.getFavourites(), output, context);
    }
}
