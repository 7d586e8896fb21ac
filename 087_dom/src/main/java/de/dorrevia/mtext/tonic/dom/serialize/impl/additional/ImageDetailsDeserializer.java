/*
 * Rebuilds an ImageDetails from its serialized element by collecting two child elements into named
 * props and constructing the object once parsing is done. Child elements named Dimensions and
 * PageNumber are deserialized as ImageMetadata and Integer, stored under props with the same
 * names, and read back by createDeserializedObject. These element names match the ones
 * ImageDetailsSerializer writes, so renaming one side breaks the round trip.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.additional;

import de.dorrevia.mtext.tonic.dom.additional.ImageDetails;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ImageDetailsDeserializer extends AbstractPropDeserializer<ImageDetails> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<ImageDetails> {

        @Override
        public ImageDetailsDeserializer createDeserializer() {
            return new ImageDetailsDeserializer();
        }
    }

    public ImageDetailsDeserializer() {
        super("ImageDetails");
    }

    @Override
    protected void initChildElementProcessors() {
        // Super is called first so any processors the base class registers stay in place alongside
        // the two added here.
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<ImageMetadata>("Dimensions", ImageMetadata.class) {
            @Override
            public void processDeserializedChild(ImageMetadata child) throws SerializationException {
                setProp("Dimensions", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Integer>("PageNumber", Integer.class) {
            @Override
            public void processDeserializedChild(Integer child) throws SerializationException {
                setProp("PageNumber", child);
            }
        });
    }

    @Override
    protected ImageDetails createDeserializedObject() {
        // The casts rely on the processors above having stored an ImageMetadata under Dimensions
        // and an Integer under PageNumber.
        return new ImageDetails((ImageMetadata) getProp("Dimensions"), (Integer) getProp("PageNumber"));
    }
}
