/*
 * Reads a FavouriteInfo from an element whose name and data are both plain string attributes, the
 * pair FavouriteInfoSerializer writes. deserializeAttributes stores them as props, and
 * createDeserializedObject builds the object from them afterwards. No child elements are
 * registered, and Factory returns a fresh deserializer per call.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.FavouriteInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class FavouriteInfoDeserializer extends AbstractPropDeserializer<FavouriteInfo> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<FavouriteInfo> {

        public FavouriteInfoDeserializer createDeserializer() {
            return new FavouriteInfoDeserializer();
        }
    }

    public FavouriteInfoDeserializer() {
        super("FavouriteInfo");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        setProp("Name", input.getAttributeValue("name"));
        // No converter is applied to the data, matching the serializer, which also writes it
        // without one.
        setProp("Data", input.getAttributeValue("data"));
    }

    @Override
    protected FavouriteInfo createDeserializedObject() {
        return new FavouriteInfo((String) getProp("Name"), (String) getProp("Data"));
    }
}
