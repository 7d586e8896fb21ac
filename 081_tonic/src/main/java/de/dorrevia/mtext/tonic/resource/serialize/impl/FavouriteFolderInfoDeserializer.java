/*
 * Reads a FavouriteFolderInfo back from the element that FavouriteFolderInfoSerializer writes.
 * deserializeAttributes stores the name and two boolean flags as props. A registered child
 * processor stores the nested AccessRights object. createDeserializedObject builds the result from
 * those props, so it only works after both steps have stored them.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentFolderAccessRights;
import de.dorrevia.mtext.tonic.resource.FavouriteFolderInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class FavouriteFolderInfoDeserializer extends AbstractPropDeserializer<FavouriteFolderInfo> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<FavouriteFolderInfo> {

        public FavouriteFolderInfoDeserializer createDeserializer() {
            return new FavouriteFolderInfoDeserializer();
        }
    }

    public FavouriteFolderInfoDeserializer() {
        super("FavouriteFolderInfo");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        setProp("Name", input.getAttributeValue("name"));
        // Both flags go through BooleanConverter, the same converter the serializer uses, and the
        // attribute names must match the serializer's spelling exactly.
        setProp("ContainsFavourites", new BooleanConverter().deconvert(input.getAttributeValue("containsFavourites")));
        setProp("ContainsSubfolders", new BooleanConverter().deconvert(input.getAttributeValue("containsSubfolders")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // Pairs with the serializer's serializeElement("AccessRights", ...); the child arrives
        // already deserialized and is kept as one prop.
        registerChildElementProcessor(new ChildElementProcessor<DocumentFolderAccessRights>("AccessRights", DocumentFolderAccessRights.class) {
            public void processDeserializedChild(DocumentFolderAccessRights child) throws SerializationException {
                setProp("AccessRights", child);
            }
        });
    }

    @Override
    protected FavouriteFolderInfo createDeserializedObject() {
        // The arguments run name, subfolders flag, favourites flag, rights, which is not the order
        // the attributes are read in; swapping the two Boolean props would still compile but mix
        // up the flags.
        return new FavouriteFolderInfo((String) getProp("Name"), (Boolean) getProp("ContainsSubfolders"),
                (Boolean) getProp("ContainsFavourites"), (DocumentFolderAccessRights) getProp("AccessRights"));
    }
}
