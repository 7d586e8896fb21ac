/*
 * Rebuilds a FavouriteFolderResource from a path attribute and two wrapper elements: Subfolders
 * holds FavouriteFolderInfo children and Favourites holds FavouriteInfo children. Each wrapper
 * registers its own inner processor. Every child found is added under a collection prop rather
 * than set, so repeated children accumulate instead of replacing each other.
 * createDeserializedObject reads the path and both collections once they are stored. The wrapper
 * names here must match those FavouriteFolderResourceSerializer passes to serializeIterable.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.FavouriteFolderInfo;
import de.dorrevia.mtext.tonic.resource.FavouriteFolderResource;
import de.dorrevia.mtext.tonic.resource.FavouriteInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class FavouriteFolderResourceDeserializer extends AbstractPropDeserializer<FavouriteFolderResource> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<FavouriteFolderResource> {

        public FavouriteFolderResourceDeserializer createDeserializer() {
            return new FavouriteFolderResourceDeserializer();
        }
    }

    public FavouriteFolderResourceDeserializer() {
        super("FavouriteFolderResource");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        setProp("Path", input.getAttributeValue("path"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // The wrapper stands for the Subfolders element itself; the item processor is registered
        // inside it, so items are matched as children of that wrapper.
        registerChildElementProcessor(new WrapperChildElementProcessor("Subfolders") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<FavouriteFolderInfo>("FavouriteFolderInfo",
                        FavouriteFolderInfo.class) {
                    public void processDeserializedChild(FavouriteFolderInfo child) throws SerializationException {
                        // addProp rather than setProp appends each subfolder to the Subfolders
                        // prop, which createDeserializedObject later casts to Iterable.
                        addProp("Subfolders", child);
                    }
                });
            }
        });
        registerChildElementProcessor(new WrapperChildElementProcessor("Favourites") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<FavouriteInfo>("FavouriteInfo",
                        FavouriteInfo.class) {
                    public void processDeserializedChild(FavouriteInfo child) throws SerializationException {
                        // Favourites follows the same pattern with its own key, so the two
                        // collections stay separate although both are filled in the same pass.
                        addProp("Favourites", child);
                    }
                });
            }
        });
    }

    @Override
    protected FavouriteFolderResource createDeserializedObject() {
        // The unchecked casts rely on addProp having built the collections; the prop keys here
        // must stay identical to those used in the processors.
        return new FavouriteFolderResource((String) getProp("Path"), (Iterable<FavouriteFolderInfo>) getProp("Subfolders"),
                (Iterable<FavouriteInfo>) getProp("Favourites"));
    }
}
